/*
 * Serializable record of one song: ids, names, a link, a location number and a duration in
 * seconds. The name getters strip numeric HTML entities through filterChar, getTimeLong formats
 * dur as m:ss, and getTrueURL rewrites a matching link to a numbered stream host.
 */
package cn.zaltaren.android.bdmp3.model;

import java.io.Serializable;

public class SoSoInfo implements Serializable {

	private String ID;
	private String song;
	private String singerID;
	private String singer;
	private String albumnID;
	private String albumnName;
	private String qqSongID;
	private String qqLocation;
	private String url;
	private int dur;

	public String getTrueURL() {
		// soso/qq music links are rewritten to the stream server address
		String temp = url;
		// Only links that contain either domain are rewritten; any other link is returned
		// unchanged, and a null url throws.
		if (temp.indexOf("soso.com") != -1 || temp.indexOf("qqmusic.qq.com") != -1) {
			temp = temp.substring(temp.lastIndexOf("/") + 1);
			// Takes the last path segment and drops its final four characters, which assumes a
			// numeric name with a four-character extension such as ".mp3"; otherwise parseInt
			// throws NumberFormatException.
			int i = Integer.parseInt(temp.substring(0, temp.length() - 4));
			int max = 30000000;
			int shouldMin = 12000000;
			// Net shift of +18000000: segment 12000005 becomes 30000005.
			i = i - shouldMin + max;
			// qqLocation must parse as an int: "3" gives host number 13, and the replacements
			// below change the upload prefix to stream and drop the qzone label.
			String temp_url = "http://upload"
					+ (Integer.parseInt(this.qqLocation) + 10)
					+ ".music.qzone.soso.com/" + i + ".mp3";
			temp_url = temp_url.replace("upload", "stream").replace(".qzone", "");
			temp = temp_url;
		}
		return temp;
	}

	/**
	 * dur 65 gives "1:05" and 600 gives "10:00"; the "00" prefix and the last-two-character cut
	 * pad the seconds.
	 */
	public String getTimeLong() {
		return dur / 60
				+ ":"
				+ ("00" + dur % 60).substring(("00" + dur % 60).length() - 2);
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getSong() {
		return filterChar(song);
	}

	public void setSong(String song) {
		this.song = song;
	}

	public String getSingerID() {
		return singerID;
	}

	public void setSingerID(String singerID) {
		this.singerID = singerID;
	}

	public String getSinger() {
		return filterChar(singer);
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public String getAlbumnID() {
		return albumnID;
	}

	public void setAlbumnID(String albumnID) {
		this.albumnID = albumnID;
	}

	public String getAlbumnName() {
		return filterChar(albumnName);
	}

	public void setAlbumnName(String albumnName) {
		this.albumnName = albumnName;
	}

	public String getQqSongID() {
		return qqSongID;
	}

	public void setQqSongID(String qqSongID) {
		this.qqSongID = qqSongID;
	}

	public String getQqLocation() {
		return qqLocation;
	}

	public void setQqLocation(String qqLocation) {
		this.qqLocation = qqLocation;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getDur() {
		return dur;
	}

	public void setDur(int dur) {
		this.dur = dur;
	}

	@Override
	public String toString() {
		return "Info [ID=" + ID + ", song=" + song + ", singerID=" + singerID + ", singer=" + singer + ", albumnID="
				+ albumnID + ", albumnName=" + albumnName + ", qqSongID=" + qqSongID + ", qqLocation=" + qqLocation
				+ ", url=" + url + ", dur=" + dur + "]";
	}

	public static String filterChar(String str) {
		// Replaces numeric entities such as "&#39;" with a space and then trims, so "Tom&#39;s"
		// gives "Tom s". null gives "".
		return null != str ? str.replaceAll("&#[^&#]*;", " ").trim() : "";
	}
}
