/*
 * Base class of the app's screens: it holds the most recently fetched XML text, which starts
 * empty, and shares a song by sending a recommendation sentence that names the singer and song.
 */
package cn.zaltaren.android.bdmp3;

import cn.zaltaren.android.base.BaseActivity;

import com.umeng.share.ShareService;

/**
 * 本应用界面的基类：保存最近获取的xml，提供分享
 */
public abstract class Base extends BaseActivity {
	protected String xml = "";

	/**
	 * 分享歌曲
	 * 
	 * @param to
	 *            SINA、TENC或RENR
	 */
	public void shareTo(String to, String singer, String song) {
		String text = "我正在用" + getString(R.string.app_name) + "听 " + singer + " 的《" + song + "》，推荐给大家！";
		ShareService.share(this, to, text);
	}
}
