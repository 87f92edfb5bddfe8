/*
 * XStream-mapped "result" element for one chart: author, link, creation time, picture, detail
 * text, a count and the repeated song entries collected into songes. TopActivity copies songes
 * into its own list after Util.parseBaiDuList builds this object.
 */
package cn.zaltaren.android.bdmp3.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

@XStreamAlias("result")
public class BaiDuList implements Serializable{

	private String author;
	private String authorlink;
	private String crttime;
	private String picurl;
	private String moredetail;
	/**
	 * Holds the count as read from the element; nothing here checks it against songes.size().
	 */
	private int count;
	/**
	 * TopActivity passes this list straight to addAll, so a result with no songs must still give a
	 * non-null list.
	 */
	@XStreamImplicit
	private List<BaiDuListItem> songes;
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getAuthorlink() {
		return authorlink;
	}
	public void setAuthorlink(String authorlink) {
		this.authorlink = authorlink;
	}
	public String getCrttime() {
		return crttime;
	}
	public void setCrttime(String crttime) {
		this.crttime = crttime;
	}
	public String getPicurl() {
		return picurl;
	}
	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}
	public String getMoredetail() {
		return moredetail;
	}
	public void setMoredetail(String moredetail) {
		this.moredetail = moredetail;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public List<BaiDuListItem> getSonges() {
		return songes;
	}
	public void setSonges(List<BaiDuListItem> songes) {
		this.songes = songes;
	}
	

	@Override
	public String toString() {
		return "BaiDuList [author=" + author + ", authorlink=" + authorlink + ", crttime=" + crttime + ", picurl="
				+ picurl + ", moredetail=" + moredetail + ", count=" + count + ", songes=" + songes + "]";
	}

	
}
