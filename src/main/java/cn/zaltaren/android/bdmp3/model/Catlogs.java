/*
 * XStream-mapped "result" element listing charts as repeated "data" entries. Each Catlog carries
 * an id, name, song count and new flag, and turns its id into the chart URL that TopActivity
 * downloads. A Catlog reaches TopActivity as the "catlog" intent extra.
 */
package cn.zaltaren.android.bdmp3.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

@XStreamAlias("result")
public class Catlogs implements Serializable{

	private int count;
	@XStreamImplicit
	private List<Catlog> catlogs;
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public List<Catlog> getCatlogs() {
		return catlogs;
	}
	public void setCatlogs(List<Catlog> catlogs) {
		this.catlogs = catlogs;
	}
	@Override
	public String toString() {
		return "Catlogs [count=" + count + ", catlogs=" + catlogs + "]";
	}
	
	@XStreamAlias("data")
	public class Catlog implements Serializable{
		private int id;
		private String name;
		private int tcount;
		private int isnew;
		
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getName() {
			// Trims, then removes U+3000 ideographic spaces, which trim does not treat as
			// whitespace; a null name throws.
			return name.trim().replace("\u3000", "");
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getTcount() {
			return tcount;
		}
		public void setTcount(int tcount) {
			this.tcount = tcount;
		}
		public int getIsnew() {
			return isnew;
		}
		public void setIsnew(int isnew) {
			this.isnew = isnew;
		}
		public String getTrueURL(){
			return "http://box.zhangmen.baidu.com/x?op=22&listid="+this.getId();
		}
		
		
		/**
		 * List url where ids of 400 and above are shifted down by 400.
		 * @param from unused
		 * @return
		 */
		public String getTrueURL(int from){
			// id 405 gives listid 5; id 12 stays 12.
			return "http://box.zhangmen.baidu.com/x?op=22&listid="+ (this.id<400?this.id:this.id-400);
		}
		
		
		@Override
		public String toString() {
			return "Catlog [id=" + id + ", name=" + name + ", tcount=" + tcount + ", isnew=" + isnew + "]";
		}
		
	}
}
