/*
 * Lists one chart's songs and hands a tapped song to Util.startDown. onCreate reads the chart from
 * the launching intent and wires the list, adapter and back button. onResume calls the inherited
 * miwHandler while the list is empty. BuildData downloads the chart as GBK text and parses it into
 * rankLists, and ShowData shows the song count and refreshes the adapter.
 */
package cn.zaltaren.android.bdmp3;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zaltaren.android.bdmp3.adapter.InfoInitor;
import cn.zaltaren.android.bdmp3.model.BaiDuList;
import cn.zaltaren.android.bdmp3.model.BaiDuListItem;
import cn.zaltaren.android.bdmp3.model.Catlogs;
import cn.zaltaren.android.bdmp3.service.Util;
import cn.zaltaren.android.listViewAdapter.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class TopActivity extends Base implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * BuildData refills this list in place and never reassigns it, so it stays the object handed
	 * to the adapter in Init.
	 */
	private List<BaiDuListItem> rankLists = new ArrayList<BaiDuListItem>();
	private Catlogs.Catlog catlog;
	private InfoInitor initor;
	private ListViewAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranktop);
		initor = new InfoInitor(TopActivity.this);
		try {
			// A missing extras bundle or "catlog" entry throws inside this block and leaves catlog
			// null, so onResume never starts a load.
			catlog = (Catlogs.Catlog) getIntent().getExtras().getSerializable("catlog");
			Init();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "获取榜单数据错误，请重新进入。", Toast.LENGTH_LONG).show();
			return;
		}

	}

	private void Init() {
		Dialog.setMessage("下载 " + catlog.getName() + " 榜单信息中...");
		((TextView) findViewById(R.id.title)).setText(catlog.getName());
		adapter = new ListViewAdapter(initor, rankLists, "");
		ListView lv = (ListView) findViewById(R.id.listViewMusic);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(TopActivity.this);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);

	}

	@Override
	public void BuildData(Void... values) {
		// The result goes into the inherited xml field; the varargs are ignored.
		xml = Util.getWebContent(catlog.getTrueURL(), "gbk");
		BaiDuList baiDuList = Util.parseBaiDuList(xml);
		// Clearing first makes a repeated load replace the rows instead of adding to them.
		rankLists.clear();
		rankLists.addAll(baiDuList.getSonges());
	}

	@Override
	public void ShowData() {
		((TextView) findViewById(R.id.nums)).setText(rankLists.size() + "首");
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads only with a chart and while the list is empty. Coming back after a successful load
		// does not fetch again, but an empty result fetches on every resume.
		if (catlog != null && rankLists.size() == 0) {
			miwHandler();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Util.startDown(this, rankLists.get(position));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		// InfoInitor makes this activity the click listener of each row's menu button, so those
		// clicks land here and open that row's context menu.
		case R.id.btnMenu:
			openContextMenu(v);
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the back key; false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

}
