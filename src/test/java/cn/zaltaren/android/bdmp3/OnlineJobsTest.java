/*
 * Tests the online screens end to end. MainActivity is opened on a tab, the test waits for the
 * screen's Dialog to close, and the results are compared with the pipe-separated chart and song
 * files in stubs/box. The cases cover chart and category lists, search and its toasts, mp3 and
 * lyric downloads from a row tap or the row menu, sharing, and the guards for blank input and
 * unknown songs. Before each test the save path is reset under the SD card root and the download
 * map is emptied.
 */
package cn.zaltaren.android.bdmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.zaltaren.android.base.MiwUtil;
import cn.zaltaren.android.bdmp3.model.BaiDuListItem;
import cn.zaltaren.android.bdmp3.model.Catlogs;
import cn.zaltaren.android.bdmp3.service.Pub;
import cn.zaltaren.android.bdmp3.service.Util;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The online jobs, from MainActivity's tabs, against the music box stand-in (stubs/box). */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
	private static final String BOX = "stubs/box/";

	/** Lines of a data file of the stand-in, split into fields. */
	private static List<String[]> data(String file) throws Exception {
		// Empty lines are skipped, and the fields are split on the pipe character.
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(BOX + file)))
			if (!line.isEmpty())
				rows.add(line.split("\\|"));
		return rows;
	}

	/**
	 * Field 0 of charts.txt is the category; the category tab shows category 1.
	 */
	private static List<String[]> charts(String cat) throws Exception {
		List<String[]> charts = new ArrayList<String[]>();
		for (String[] c : data("charts.txt"))
			if (c[0].equals(cat))
				charts.add(c);
		return charts;
	}

	/**
	 * Field 4 of a chart lists its song ids, separated by commas. The names come from field 1 of
	 * songs.txt, in chart order.
	 */
	private static List<String> songsOf(String[] chart) throws Exception {
		List<String> names = new ArrayList<String>();
		for (String id : chart[4].split(","))
			for (String[] s : data("songs.txt"))
				if (s[0].equals(id))
					names.add(s[1]);
		return names;
	}

	private static List<String> names(Adapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			// Song lists hold BaiDuListItem and the chart grid holds Catlog, so both kinds are
			// read by name.
			names.add(o instanceof BaiDuListItem ? ((BaiDuListItem) o).getName() : ((Catlogs.Catlog) o).getName());
		}
		return names;
	}

	private static String text(Base screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static BaiDuListItem song(String name) {
		BaiDuListItem item = new BaiDuListItem();
		item.setName(name);
		return item;
	}

	/** Opens MainActivity on a tab and waits for that tab's screen to load. */
	private static Base tab(int n) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTab(n);
		Base screen = (Base) main.getCurrentActivity();
		// A screen shows Dialog while it fetches, so the dialog closing marks the load as done.
		HostApp.waitFor(() -> !screen.Dialog.isShowing());
		return screen;
	}

	private static void search(Base screen, String keyword) throws Exception {
		((EditText) screen.findViewById(R.id.keyword)).setText(keyword);
		screen.findViewById(R.id.btnSearch).performClick();
		HostApp.waitFor(() -> !screen.Dialog.isShowing());
	}

	private static void waitForToast(String text) throws Exception {
		HostApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** Picks an entry of a song row's menu, as the row's menu button opens it. */
	private static void rowMenu(OnlineActivity screen, int row, String title) {
		AdapterView<?> list = screen.findViewById(R.id.musicList);
		// A fresh row view from the adapter carries the menu button. The entry whose title matches
		// is performed from the context menu that button builds.
		View menuButton = list.getAdapter().getView(row, null, list).findViewById(R.id.btnMenu);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		menuButton.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().equals(title))
				menu.performIdentifierAction(item.getItemId(), 0);
		}
	}

	@Before
	public void sdcard() {
		// repeatedUnknownOrLyriclessSongsGetNoFile counts map entries, so the map has to start
		// empty.
		Pub.SavePath = MiwUtil.getSDCardRoot() + "/miwBDMP3/";
		Pub.downListMap.clear();
	}

	@Test
	public void chartTabListsItsSongs() throws Exception {
		Base top = tab(0);
		List<String> expected = songsOf(data("charts.txt").get(0));
		assertEquals(expected, names(((AdapterView<?>) top.findViewById(R.id.listViewMusic)).getAdapter()));
		// The count label is the number of songs followed by 首.
		assertEquals(expected.size() + "首", text(top, R.id.nums));
		assertEquals(top.getString(R.string.top), text(top, R.id.title));
		// The back button finishes the screen.
		top.findViewById(R.id.btnBack).performClick();
		assertTrue(top.isFinishing());
	}

	@Test
	public void categoryListsChartsAndTappedChartLoadsItsSongs() throws Exception {
		Base online = tab(1);
		List<String[]> charts = charts("1");
		AdapterView<?> grid = online.findViewById(R.id.gridRank);
		AdapterView<?> list = online.findViewById(R.id.musicList);
		assertEquals(charts.size(), grid.getAdapter().getCount());
		// Field 2 of a chart is its name, and the first chart loads when the screen opens.
		assertEquals(charts.get(0)[2], names(grid.getAdapter()).get(0));
		assertEquals(songsOf(charts.get(0)), names(list.getAdapter()));
		assertEquals("分类:" + charts.get(0)[2], text(online, R.id.title));

		// Tapping the second chart must reload both the song list and the title.
		grid.performItemClick(null, 1, 1);
		HostApp.waitFor(() -> !online.Dialog.isShowing());
		assertEquals(songsOf(charts.get(1)), names(list.getAdapter()));
		assertEquals("分类:" + charts.get(1)[2], text(online, R.id.title));
		assertEquals(songsOf(charts.get(1)).size() + "首", text(online, R.id.nums));
	}

	@Test
	public void searchListsMatchingSongsAndToastsCount() throws Exception {
		Base search = tab(2);
		// The keyword is the part after the dash in the first song's name, before $$. Every song
		// whose name contains it is expected, in file order.
		String keyword = data("songs.txt").get(0)[1].split("\\$\\$")[0].split("-")[1];
		List<String> expected = new ArrayList<String>();
		for (String[] s : data("songs.txt"))
			if (s[1].contains(keyword))
				expected.add(s[1]);
		search(search, keyword);
		AdapterView<?> list = search.findViewById(R.id.musicList);
		assertEquals(expected, names(list.getAdapter()));
		assertEquals("搜索 " + keyword + " 共找到 " + expected.size() + " 首。", ShadowToast.getTextOfLatestToast());
		assertEquals("搜索：" + keyword, text(search, R.id.title));

		// a keyword with "&" is searched whole, and a song found by it downloads
		String amp = null;
		// The last name in songs.txt that contains & is used, and searching for its part before
		// the dash must match only that song.
		for (String[] s : data("songs.txt"))
			if (s[1].contains("&"))
				amp = s[1];
		search(search, amp.split("-")[0]);
		assertEquals(Arrays.asList(amp), names(list.getAdapter()));
		list.performItemClick(null, 0, 0);
		waitForToast(song(amp).getSinger() + ":" + song(amp).getSong() + " 下载完成");

		// A keyword that matches nothing gives its own toast.
		search(search, "无此歌");
		assertEquals("没有搜索到符合 无此歌 的歌曲。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappedRowDownloadsTheMp3() throws Exception {
		Base online = tab(1);
		AdapterView<?> list = online.findViewById(R.id.musicList);
		BaiDuListItem mp3 = (BaiDuListItem) list.getAdapter().getItem(0);
		list.performItemClick(null, 0, 0);
		waitForToast(mp3.getSinger() + ":" + mp3.getSong() + " 下载完成");
		// The file is saved as singer-song.mp3 under SavePath and must equal the stub mp3 byte for
		// byte.
		File saved = new File(Pub.SavePath, mp3.getSinger() + "-" + mp3.getSong() + ".mp3");
		assertArrayEquals(Files.readAllBytes(Paths.get(BOX + "data/music/" + mp3.getId() + "/" + mp3.getId() + ".mp3")),
				Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void progressShowsWhileAFetchHoldsTheScreen() throws Exception {
		// Another thread holds the screen's monitor for three seconds. The done message must still
		// toast at once, so the handler's path may not lock the screen.
		OnlineActivity online = (OnlineActivity) tab(1);
		BaiDuListItem mp3 = (BaiDuListItem) ((AdapterView<?>) online.findViewById(R.id.musicList)).getAdapter().getItem(0);
		CountDownLatch held = new CountDownLatch(1);
		Thread fetch = new Thread(() -> {
			synchronized (online) {
				held.countDown();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
		});
		fetch.start();
		held.await();
		// Sends the done flag straight to Util's handler with the song in obj.
		Util.downHander.obtainMessage(Util.CMD_DOWNFLAG, 5, 5, mp3).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		// The thread still holding the lock shows that the toast did not wait for it.
		assertTrue(fetch.isAlive());
		assertEquals(mp3.getSinger() + ":" + mp3.getSong() + " 下载完成", ShadowToast.getTextOfLatestToast());
		fetch.interrupt();
	}

	@Test
	public void rowMenuDownloadsLyrics() throws Exception {
		OnlineActivity online = (OnlineActivity) tab(1);
		BaiDuListItem mp3 = (BaiDuListItem) ((AdapterView<?>) online.findViewById(R.id.musicList)).getAdapter().getItem(1);
		// Field 2 of songs.txt is the lrc id, filed under lrcid/100. The lyrics land in
		// singer-song.lrc, and no mp3 may be written.
		rowMenu(online, 1, "下载歌词");
		waitForToast(mp3.getSinger() + ":" + mp3.getSong() + " 下载完成");
		String lrcid = null;
		for (String[] s : data("songs.txt"))
			if (s[0].equals(mp3.getId()))
				lrcid = s[2];
		assertArrayEquals(Files.readAllBytes(Paths.get(BOX + "bdlrc/" + Integer.parseInt(lrcid) / 100 + "/" + lrcid + ".lrc")),
				Files.readAllBytes(new File(Pub.SavePath, mp3.getSinger() + "-" + mp3.getSong() + ".lrc").toPath()));
		assertFalse(new File(Pub.SavePath, mp3.getSinger() + "-" + mp3.getSong() + ".mp3").exists());
	}

	@Test
	public void rowMenuSharesTheSong() throws Exception {
		OnlineActivity online = (OnlineActivity) tab(1);
		BaiDuListItem mp3 = (BaiDuListItem) ((AdapterView<?>) online.findViewById(R.id.musicList)).getAdapter().getItem(2);
		// The share path prints a "share to" line on standard output, so output is captured in
		// UTF-8 to check each target.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			// Each menu title maps to the target code that is passed to shareTo.
			String[][] targets = { { "分享到新浪微博", "SINA" }, { "分享到腾讯微博", "TENC" }, { "分享到人人网", "RENR" } };
			for (String[] t : targets) {
				rowMenu(online, 2, t[0]);
				HostApp.waitFor(() -> log.toString().contains("share to " + t[1]));
				// Only the line for this target is checked for the singer and the song.
				String line = log.toString().substring(log.toString().indexOf("share to " + t[1]));
				line = line.substring(0, line.indexOf('\n'));
				assertTrue(line, line.contains(mp3.getSinger()) && line.contains(mp3.getSong()));
			}
		} finally {
			// Restores standard output even when an assertion fails.
			System.setOut(out);
		}
	}

	@Test
	public void emptyKeywordAndMissingChartOnlyToast() throws Exception {
		Base search = tab(2);
		String title = text(search, R.id.title);
		((EditText) search.findViewById(R.id.keyword)).setText("  ");
		search.findViewById(R.id.btnSearch).performClick();
		assertEquals("请输入歌手  歌曲  专辑等关键字。", ShadowToast.getTextOfLatestToast());
		assertFalse(search.Dialog.isShowing());
		assertEquals(title, text(search, R.id.title));

		// A TopActivity started without a catlog extra shows an error toast.
		Robolectric.buildActivity(TopActivity.class).create();
		assertEquals("获取榜单数据错误，请重新进入。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatedUnknownOrLyriclessSongsGetNoFile() throws Exception {
		String[] first = data("songs.txt").get(0);
		// StartDownItem returns 0 when it starts a download, 1 when the song is already queued and
		// 2 for an unknown song.
		assertEquals(0, Util.StartDownItem(song(first[1])));
		assertEquals(1, Util.StartDownItem(song(first[1])));

		BaiDuListItem unknown = song("无此歌-无此人$$无");
		assertEquals(2, Util.StartDownItem(unknown));
		// StartDownLRC returns false for an unknown song and for every song whose lrc id is 0.
		assertFalse(Util.StartDownLRC(unknown));
		for (String[] s : data("songs.txt"))
			if (s[2].equals("0"))
				assertFalse(Util.StartDownLRC(song(s[1])));
		// Only the first start added an entry to the map.
		assertEquals(1, Pub.downListMap.size());
		assertFalse(new File(Pub.SavePath, unknown.getSinger() + "-" + unknown.getSong() + ".mp3").exists());
	}
}
