/*
 * Public top-level holder for one list row's image, text and progress views, with the same seven
 * fields as InfoInitor's inner ViewHolder.
 */
package cn.zaltaren.android.bdmp3.model;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHolder {
	public ImageView RankPic;
	public TextView AlbumnName;
	public TextView Singer;
	public TextView Song;
	public TextView Dur;
	public ImageView BtnMenu;
	public ProgressBar progressBar;
}
