/*
 * Builds and fills the rows of the song lists. initView inflates a row and keeps its child views
 * in a ViewHolder tag. fillView reads that tag back, writes the item's singer, album and song, and
 * uses the mode string to show download progress, a local track's duration or a folder look. The
 * context must be an activity that listens for both clicks and context menus.
 */
package cn.zaltaren.android.bdmp3.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zaltaren.android.bdmp3.R;
import cn.zaltaren.android.bdmp3.model.BaiDuListItem;
import cn.zaltaren.android.bdmp3.service.Pub;
import cn.zaltaren.android.listViewAdapter.IListViewInitor;

public class InfoInitor implements IListViewInitor {

	private Context context;

	public InfoInitor(Context context) {
		this.context = context;
	}

	@Override
	public View initView() {
		ViewHolder holder = new ViewHolder();
		View convertView = LayoutInflater.from(this.context).inflate(R.layout.music_item, null);
		// Sets alpha 140 of 255, so the row background is partly transparent; the inflated layout
		// must have a background or this throws.
		convertView.getBackground().setAlpha(140);
		holder.RankPic = (ImageView) convertView.findViewById(R.id.playState);
		holder.Singer = (TextView) convertView.findViewById(R.id.item_Singer);
		holder.Song = (TextView) convertView.findViewById(R.id.item_Song);
		holder.AlbumnName = (TextView) convertView.findViewById(R.id.item_AlbumnName);
		holder.Dur = (TextView) convertView.findViewById(R.id.item_Dur);
		holder.progressBar = (ProgressBar) convertView.findViewById(R.id.down_progress);
		holder.BtnMenu = (ImageView) convertView.findViewById(R.id.btnMenu);
		// These casts need a context that implements both listeners, as TopActivity does; any
		// other context throws ClassCastException.
		holder.BtnMenu.setOnClickListener((View.OnClickListener) context);
		holder.BtnMenu.setOnCreateContextMenuListener((View.OnCreateContextMenuListener) context);
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public View fillView(View view, Object item, String MOTHED, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		final BaiDuListItem it = (BaiDuListItem) item;
		// Stores the row index on the menu button, so the row it belongs to can be found from the
		// button.
		holder.BtnMenu.setTag(position);
		holder.Singer.setText(Html.fromHtml(it.getSinger() + ""));
		holder.AlbumnName.setText(Html.fromHtml(it.getAlbumnName() + ""));
		holder.Song.setText(Html.fromHtml(it.getSong() + ""));

		if (MOTHED == "MOTHED_DOWNLIST") {
			holder.progressBar.setVisibility(View.VISIBLE);
			final String name = it.getSinger() + "-" + it.getSong();
			// Looks up the entry in Pub.downListMap by the same singer-song key built above; a
			// missing entry throws on the next line.
			BaiDuListItem down = Pub.downListMap.get(name);
			holder.progressBar.setMax(down.getFileLength());
			holder.progressBar.setProgress(down.getCurPos());
			// Integer percentage: curPos 37 of fileLength 200 gives 3700/200 = 18.
			holder.Dur.setText(down.getCurPos() * 100 / down.getFileLength() + "%");
		} else if (MOTHED == "LOCAL_MUSIC") {
			int dur = it.getFileLength();
			// fileLength is treated as seconds: 125 gives "2:05", where the "00" prefix and the
			// last-two-character cut pad the seconds.
			String time = dur / 60 + ":" + ("00" + dur % 60).substring(("00" + dur % 60).length() - 2);
			holder.Dur.setText(time);

		} else if (MOTHED == "FOLDER") {
			holder.RankPic.setImageResource(R.drawable.folder);
			holder.Dur.setVisibility(View.GONE);
			holder.BtnMenu.setVisibility(View.GONE);
		}
		return null;
	}

	class ViewHolder {
		public ImageView RankPic;
		public TextView AlbumnName;
		public TextView Singer;
		public TextView Song;
		public TextView Dur;
		public ImageView BtnMenu;
		public ProgressBar progressBar;
	}
}
