/*
 * Checks SoSoInfo's link rewriting, its duration text and its name filtering.
 */
package cn.zaltaren.android.bdmp3;

import static org.junit.Assert.assertEquals;

import cn.zaltaren.android.bdmp3.model.SoSoInfo;

import org.junit.Test;

public class SoSoInfoTest {

	@Test
	public void rewritesSosoLinksOnly() {
		SoSoInfo info = new SoSoInfo();
		info.setQqLocation("5");
		info.setUrl("http://music.soso.com/song/12000123.mp3");
		// Soso and qq links both become a stream host carrying location 5, with 12000123 turned
		// into 30000123 and the extension into .mp3. Any other link passes through unchanged.
		assertEquals("http://stream15.music.soso.com/30000123.mp3", info.getTrueURL());
		info.setUrl("http://qqmusic.qq.com/x/12000001.wma");
		assertEquals("http://stream15.music.soso.com/30000001.mp3", info.getTrueURL());
		info.setUrl("http://other.com/song/123.mp3");
		assertEquals("http://other.com/song/123.mp3", info.getTrueURL());
	}

	@Test
	public void durationAndFilteredNames() {
		SoSoInfo info = new SoSoInfo();
		info.setDur(65);
		// 65 seconds give 1:05, with the seconds padded to two digits. Names are trimmed, the
		// quote entity becomes a space, and unset or null input gives an empty string.
		assertEquals("1:05", info.getTimeLong());
		info.setSinger(" Tom&#39;s ");
		assertEquals("Tom s", info.getSinger());
		assertEquals("", info.getSong());
		assertEquals("", SoSoInfo.filterChar(null));
	}
}
