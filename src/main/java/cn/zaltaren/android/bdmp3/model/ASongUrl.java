/*
 * Builds a song's full download URL and lyric URL from the parts read from XML, and returns an
 * empty string when a part is missing.
 */
package cn.zaltaren.android.bdmp3.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * 歌曲的下载地址：encode是地址所在目录，decode是文件名，lrcid是歌词编号
 */
@XStreamAlias("url")
public class ASongUrl implements Serializable {
	private String encode;
	private String decode;
	private int lrcid;

	/**
	 * 没有地址时返回""
	 */
	public String getTrueURL() {
		if (encode == null || decode == null || encode.lastIndexOf("/") == -1) {
			return "";
		}
		// Keeps encode up to and including its last slash and appends decode, so "a/b/x" with
		// "y.mp3" gives "a/b/y.mp3".
		return encode.substring(0, encode.lastIndexOf("/") + 1) + decode;
	}

	/**
	 * 没有歌词时返回""
	 */
	public String getLrcURL() {
		if (lrcid <= 0) {
			return "";
		}
		// Integer division picks the folder, so lrcid 12345 gives folder 123.
		return "http://box.zhangmen.baidu.com/bdlrc/" + lrcid / 100 + "/" + lrcid + ".lrc";
	}

}
