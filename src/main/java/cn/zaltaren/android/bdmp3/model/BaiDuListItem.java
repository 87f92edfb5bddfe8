/*
 * One chart song, mapped from a "data" element. It holds an id and a combined name that the
 * getters split into song, singer and album, and curPos and fileLength carry download progress
 * read by InfoInitor.
 */
package cn.zaltaren.android.bdmp3.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

@XStreamAlias("data")
public class BaiDuListItem implements Serializable{

	private String id;
	// song, singer and album joined by "-" and "$$"
	private String name;
	private int curPos=0;
	/**
	 * The default of 100 keeps InfoInitor's percentage from dividing by zero before a real length
	 * is set.
	 */
	private int fileLength=100;
	
	public int getCurPos() {
		return curPos;
	}
	public void setCurPos(int curPos) {
		this.curPos = curPos;
	}
	public int getFileLength() {
		return fileLength;
	}
	public void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSong() {
		// "Song-Singer$$Album" becomes "Song-Singer-Album", giving "Song" at index 0; a hyphen
		// inside a title shifts every later part, and a null name throws.
		String[] parts = name.replace("$$", "-").split("-");
		return parts.length>0? parts[0]:"";
	}
	public String getSinger() {
		String[] parts = name.replace("$$", "-").split("-");
		return parts.length>1? parts[1]:"";
	}
	public String getAlbumnName() {
		String[] parts = name.replace("$$", "-").split("-");
		return parts.length>2? parts[2]:"";
	}
	@Override
	public String toString() {
		return "BaiDuListItem [id=" + id + ", name=" + name + ", singer=" + getSinger() + ", songName=" + getSong() + ", albumnName="
				+ getAlbumnName() + "]";
	}
	
	
}
