/*
 * XStream-mapped "result" element with a count and repeated url and p2p entries; the two getters
 * scan the url entries for a playable or lyric URL.
 */
package cn.zaltaren.android.bdmp3.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.Iterator;
import java.util.List;

/**
 * Song details with its download urls and p2p entries.
 */
@XStreamAlias("result")
public class ASong {
    
	private int count;
	@XStreamImplicit
	private List<ASongUrl> urls;
	@XStreamImplicit
	private List<ASongP2p> p2ps;
	/**
	 * Stops at the first entry whose value passes the != "" test. With no such entry it returns
	 * the last entry's value, or "" when urls is null or empty.
	 */
	public String getTrueURL(){
		String url ="";
		if (urls !=null && urls.size()>0) {
			for (ASongUrl aUrl : urls) {
				url = aUrl.getTrueURL();
				if (url!="") {
					break;
				}
			}
		}
		return url;
	}
	
	/**
	 * Same scan as getTrueURL, over lyric URLs.
	 */
	public String getLrcURL(){
		String url ="";
		if (urls !=null && urls.size()>0) {
			for (ASongUrl aUrl : urls) {
				url = aUrl.getLrcURL();
				if (url!="") {
					break;
				}
			}
		}
		return url;
	}
	
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public List<ASongUrl> getUrls() {
		return urls;
	}
	public void setUrls(List<ASongUrl> urls) {
		this.urls = urls;
	}
	public List<ASongP2p> getP2ps() {
		return p2ps;
	}
	public void setP2ps(List<ASongP2p> p2ps) {
		this.p2ps = p2ps;
	}
	@Override
	public String toString() {
		return "ASong [count=" + count + ", urls=" + urls + ", p2ps=" + p2ps + "]";
	}

	
}
