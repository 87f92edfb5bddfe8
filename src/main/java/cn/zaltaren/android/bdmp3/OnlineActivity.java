/*
 * Shows an online music category screen: a grid of sub-lists sits in a sliding drawer, and a list
 * below holds the songs of the chosen sub-list or of a keyword search. Category taps, searches and
 * the first resume all reload through miwHandler. BuildData chooses the search or category path
 * from isSearch and fills rankLists and musiclist from GBK-encoded XML. ShowData then pushes both
 * lists to their adapters and sets the title and song count. Song taps and context-menu choices
 * hand the chosen item to Util or Pub on a new thread, and download progress comes back through a
 * Handler registered in Util.downHander.
 */
package cn.zaltaren.android.bdmp3;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import cn.zaltaren.android.base.MiwUtil;
import cn.zaltaren.android.bdmp3.adapter.InfoInitor;
import cn.zaltaren.android.bdmp3.model.BaiDuList;
import cn.zaltaren.android.bdmp3.model.BaiDuListItem;
import cn.zaltaren.android.bdmp3.model.Catlogs;
import cn.zaltaren.android.bdmp3.service.Pub;
import cn.zaltaren.android.bdmp3.service.Util;
import cn.zaltaren.android.listViewAdapter.IListViewInitor;
import cn.zaltaren.android.listViewAdapter.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One listener serves both the category grid and the song list, and onItemClick tells them apart
 * by the parent view.
 */
public class OnlineActivity extends Base implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Empty until the first category fetch, and that emptiness is what makes onResume and doGetCat
	 * fetch the category list.
	 */
	private List<Catlogs.Catlog> rankLists = new ArrayList<Catlogs.Catlog>();

	private ListViewAdapter catAdapter;
	/**
	 * Builds and fills grid cells for catAdapter, caching view lookups in a ViewHolder stored as
	 * the view's tag.
	 */
	private IListViewInitor catInit = new IListViewInitor()
	{
		@Override
		public View initView() {
			ViewHolder holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) OnlineActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.rank_item, null);
			holder.RankName = (TextView) v.findViewById(R.id.RankName);
			holder.RankPic = (ImageView) v.findViewById(R.id.RankPic);
			v.setTag(holder);
			return v;
		}
		// Expects the view to come from initView, since it reads the ViewHolder from the tag.
		@Override
		public View fillView(View view, Object data, String MOTHED, int position) {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.RankName.setText(((Catlogs.Catlog) data).getName());
			return null;
		}
	};
	
	private ImageView ivSlideHandle;
	private SlidingDrawer mDrawer;
	/**
	 * The drawer listeners only swap the handle's arrow image to match the drawer's open or closed
	 * state.
	 */
	private SlidingDrawer.OnDrawerOpenListener openListener = new SlidingDrawer.OnDrawerOpenListener() {
		@Override
		public void onDrawerOpened() {
			ivSlideHandle.setImageResource(R.drawable.shake_report_dragger_down_normal);
		}
	};
	private SlidingDrawer.OnDrawerCloseListener closeListener = new SlidingDrawer.OnDrawerCloseListener() {
		@Override
		public void onDrawerClosed() {
			ivSlideHandle.setImageResource(R.drawable.shake_report_dragger_up_normal);
		}
	};

	/**
	 * Runs from onCreate after id and name are read, because the dialog message and title use
	 * name. musicAdapter is a field initializer, so it already exists when the song list is bound
	 * here.
	 */
	private void Init() {
		Dialog.setMessage("下载" + name + "歌曲信息中...");
		title = (TextView) findViewById(R.id.title);
		title.setText(name);
		catAdapter = new ListViewAdapter(catInit, rankLists, "");
		GridView gridView = (GridView) findViewById(R.id.gridRank);
		gridView.setAdapter(catAdapter);
		gridView.setOnItemClickListener(this);

		// editkeyword is assigned only in this branch, and the search button gets its listener
		// only here, so the isSearch paths never run for other ids.
		if (id == 5) // 该分类显示搜索栏
		{
			findViewById(R.id.search).setVisibility(View.VISIBLE);
			editkeyword = (EditText) findViewById(R.id.keyword);
			editkeyword.getBackground().setAlpha(127);
			Button btnSearch = (Button) findViewById(R.id.btnSearch);
			btnSearch.getBackground().setAlpha(127);
			btnSearch.setOnClickListener(this);
		}

		ivSlideHandle = (ImageView) findViewById(R.id.handle);
		mDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer1);
		mDrawer.setOnDrawerOpenListener(openListener);
		mDrawer.setOnDrawerCloseListener(closeListener);

		musicListView = (ListView) this.findViewById(R.id.musicList);
		musicListView.setAdapter(musicAdapter);
		musicListView.setOnItemClickListener(this);
	}

	private int id = 0;
	private String name = "";
	private TextView title;
	private TextView editkeyword;
	private ListView musicListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranks);
		ImageButton btn = (ImageButton) findViewById(R.id.btnBack);
		btn.setBackgroundResource(android.R.drawable.ic_dialog_dialer);
		btn.setVisibility(View.GONE);
		btn.setOnClickListener(this);
		// Both "id" and "title" extras must be present; id picks the category list to download and
		// which layout branch Init takes.
		id = getIntent().getExtras().getInt("id");
		name = getIntent().getExtras().getString("title");
		Init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers on every resume so download progress reaches whichever screen is in front.
		Util.downHander = upDownProgressHandler;
		if (rankLists.size() == 0)
			miwHandler();
	}

	@Override
	protected void onDestroy() {
		// The static field would keep this screen alive once it is gone.
		if (Util.downHander == upDownProgressHandler)
			Util.downHander = null;
		super.onDestroy();
	}

	/**
	 * Handles only CMD_DOWNFLAG, where arg1 is bytes done and arg2 is the total size.
	 */
	private Handler upDownProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Util.CMD_DOWNFLAG: // 下载进度
				BaiDuListItem mp3 = (BaiDuListItem) msg.obj;
				int pos = msg.arg1;
				int size = msg.arg2;

				updateProgress(mp3, pos, size);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Toasts only when the download has finished; for example, pos 5000 with size 5000 shows the
	 * toast, while 4000 of 5000 shows nothing.
	 */
	protected void updateProgress(BaiDuListItem mp3, int pos, int size) {
		if (pos == size) {
			Toast.makeText(this, (mp3.getSinger() + ":" + mp3.getSong() + " 下载完成"), Toast.LENGTH_LONG).show();
		}
	}

	private List<BaiDuListItem> musiclist = new ArrayList<BaiDuListItem>();
	private InfoInitor musicInitor = new InfoInitor(this);
	private ListViewAdapter musicAdapter = new ListViewAdapter(musicInitor, musiclist, "");
	/**
	 * Starts as the first fetched category, then changes on each grid tap; doGetCat loads songs
	 * only while it is non-null.
	 */
	private Catlogs.Catlog selectCat = null;
	/**
	 * Set by a search click and cleared in ShowData, so the next reload goes back to the category
	 * path.
	 */
	private boolean isSearch = false;

	/**
	 * A song tap starts a download on a new thread. A category tap sets selectCat and reloads, and
	 * because rankLists is already filled, doGetCat skips straight to the song fetch.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		if (parent == musicListView) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					BaiDuListItem mp3 = musiclist.get(position);
					System.out.println("选中的歌曲：" + mp3);
					Util.startDown(getApplication(), mp3);
				}
			}).start();
		} else {
			selectCat = rankLists.get(position);
			mDrawer.close();

			Dialog.setMessage("下载" + name + ":" + selectCat.getName() + " 的歌曲信息中...");
			miwHandler();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSearch: // 搜索
			String keyword = editkeyword.getText().toString().trim();
			// An empty or all-blank keyword stops here with a hint, so no request is made.
			if (keyword.length() == 0) {
				Toast.makeText(getApplication(), "请输入歌手  歌曲  专辑等关键字。", Toast.LENGTH_SHORT).show();
				return;
			}
			isSearch = true;
			Dialog.setMessage("正在搜索 " + keyword + " ...");
			title.setText("搜索：" + keyword);
			miwHandler();
			break;
		case R.id.btnMenu:
			openContextMenu(v);
			break;
		}
	}
	
	/**
	 * Synchronized so that overlapping reloads run their fetch-and-fill one at a time on the
	 * shared lists.
	 */
	@Override
	public synchronized void BuildData(Void... params) {
		if (isSearch)
			doSearch();
		else
			doGetCat();
	}

	/**
	 * Fetches the category list only once per screen, keyed by id, then loads the songs of
	 * selectCat. If parsing the songs fails, the old songs stay and a toast is posted through
	 * runOnUiThread.
	 */
	private synchronized void doGetCat() {
		if (rankLists.size() == 0) {
			xml = Util.getWebContent("http://box.zhangmen.baidu.com/x?op=3&list_cat=" + id, "gbk");
			Catlogs catlogs = (Catlogs) MiwUtil.parseXML(xml, Catlogs.class);
			rankLists.addAll(catlogs.getCatlogs());
			selectCat = rankLists.get(0);
		}
		if (selectCat != null) {
			System.out.println(selectCat.getTrueURL());
			xml = Util.getWebContent(selectCat.getTrueURL(), "gbk");
			BaiDuList baiDuList = Util.parseBaiDuList(xml);
			if (baiDuList != null) {
				musiclist.clear();
				musiclist.addAll(baiDuList.getSonges());
			} else
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplication(), "获取信息失败，请检查您的网络。", Toast.LENGTH_LONG).show();
					}
				});
		}
	}

	/**
	 * Replaces musiclist with the search results and reports the count or a no-match hint. If the
	 * response is an empty string, nothing changes and no toast is shown.
	 */
	private synchronized void doSearch() {
		String keyword = editkeyword.getText().toString().trim();
		xml = Util.getWebContent("http://box.zhangmen.baidu.com/x?op=7&mode=1&count=1&listid=&title=" + Uri.encode(keyword)
				+ "&rs=1", "gbk");
		String hint = "";
		if (!"".equals(xml)) {
			BaiDuList baiDuList = Util.parseBaiDuList(xml);
			if (baiDuList != null && baiDuList.getSonges() != null) {
				musiclist.clear();
				musiclist.addAll(baiDuList.getSonges());
				hint = "搜索 " + keyword + " 共找到 " + musiclist.size() + " 首。";
			} else
				hint = "没有搜索到符合 " + keyword + " 的歌曲。";

			final String text = hint;
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Reads isSearch before clearing it, so the title shows the keyword only for the reload that
	 * the search started.
	 */
	@Override
	public void ShowData() {
		catAdapter.notifyDataSetChanged();
		musicAdapter.notifyDataSetChanged();
		String text = name + ":" + selectCat.getName();
		if (isSearch) {
			isSearch = false;
			String keyword = editkeyword.getText().toString().trim();
			text = "搜索：" + keyword;
		}
		title.setText(text);
		mDrawer.close();
		
		((TextView) findViewById(R.id.nums)).setText(musiclist.size() + "首");
	}

	/**
	 * Holds the two views of a grid cell; only RankName is filled by fillView.
	 */
	class ViewHolder {
		TextView RankName;
		ImageView RankPic;
	}

	/**
	 * Decodes the menu id built in onCreateContextMenu and runs the action on a new thread,
	 * because downloading and sharing may block.
	 */
	private MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 菜单ID = 功能号 * 100000 + 歌曲位置
					int menuId = item.getItemId();
					// For example, id 1300007 divided by 100000 gives function 13, and subtracting
					// 1300000 leaves song position 7.
					int functionid = menuId / 100000;
					int position = menuId - functionid * 100000;
					BaiDuListItem mp3 = musiclist.get(position);
					switch (functionid) {
					case 10: // 下载MP3
						Util.startDown(getApplication(), mp3);
						break;
					case 11: // 试听
						Pub.tryMusic(getApplication(), mp3);
						break;
					case 12: // 下载歌词
						String msg = "";
						if (Util.StartDownLRC(mp3))
							msg = "开始下载歌词：" + mp3.getSinger() + "-" + mp3.getSong() + ".lrc";
						else
							msg = "该歌曲没有搜索到歌词。";
						System.out.println(msg);
						break;
					case 13: // 分享到新浪微博
						shareTo("SINA", mp3.getSinger(), mp3.getSong());
						break;
					case 14: // 分享到腾讯微博
						shareTo("TENC", mp3.getSinger(), mp3.getSong());
						break;
					case 15: // 分享到人人网
						shareTo("RENR", mp3.getSinger(), mp3.getSong());
						break;
					}
				}
			}).start();
			// Returns false because the work runs on the new thread and the listener does not
			// claim the menu event.
			return false;
		}
	};

	/**
	 * The clicked view's tag must hold an Integer that is the song's position in musiclist.
	 */
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		int m = (Integer) v.getTag();
		BaiDuListItem item = musiclist.get(m);
		String songName = item.getSinger() + "-" + item.getSong() + ".mp3";
		menu.setHeaderTitle(songName);
		// Each id is the function number times 100000 plus the position, so positions must stay
		// below 100000 to decode correctly.
		menu.add(0, 1000000 + m, 0, "下载mp3").setOnMenuItemClickListener(menuItemClickListener);
		menu.add(0, 1200000 + m, 0, "下载歌词").setOnMenuItemClickListener(menuItemClickListener);
		menu.add(0, 1300000 + m, 0, "分享到新浪微博").setOnMenuItemClickListener(menuItemClickListener);
		menu.add(0, 1400000 + m, 0, "分享到腾讯微博").setOnMenuItemClickListener(menuItemClickListener);
		menu.add(0, 1500000 + m, 0, "分享到人人网").setOnMenuItemClickListener(menuItemClickListener);
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

}
