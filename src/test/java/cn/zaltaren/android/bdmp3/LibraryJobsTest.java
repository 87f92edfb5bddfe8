/*
 * Tests the shared helper libraries over real HTTP. A local HttpServer, started once for the
 * class, serves a PNG from the app resources on /pic/, holds replies on /gate/ until a latch
 * opens, and echoes bodies on /soap with status 200 only for a SOAP content type. Song downloads
 * use the music box URL and must match the stubs/box files byte for byte. Each test drives
 * DownTask, AnsyncShowPicTask or MiwUtil, then uses HostApp.waitFor until the results reach the
 * main looper.
 */
package cn.zaltaren.android.bdmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import cn.zaltaren.android.base.MiwUtil;
import cn.zaltaren.android.bdmp3.model.BaiDuListItem;
import cn.zaltaren.android.bdmp3.service.Pub;
import cn.zaltaren.android.bdmp3.service.Util;
import cn.zaltaren.comm.AnsyncShowPicTask;
import cn.zaltaren.comm.DownTask;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The libraries' jobs; files come over HTTP from the music box stand-in or a server started here. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
	/**
	 * The bytes every image handler sends back; tests compare downloaded files against them.
	 */
	private static final byte[] PNG = read("src/main/res/drawable/folder.png");
	/**
	 * Counts requests to /pic/, so the cache test can prove the second load made none.
	 */
	private static final AtomicInteger picRequests = new AtomicInteger();
	/**
	 * Opens only once, so after the pause test releases it, /gate/ replies no longer wait.
	 */
	private static final CountDownLatch gate = new CountDownLatch(1);
	private static HttpServer server;
	private static String base;

	/**
	 * Turns the checked exception into an unchecked one, so this method can initialize a static
	 * field.
	 */
	private static byte[] read(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system choose a free port, and base is built from the port that was
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pic/", ex -> {
			picRequests.incrementAndGet();
			ex.sendResponseHeaders(200, PNG.length);
			ex.getResponseBody().write(PNG);
			ex.close();
		});
		server.createContext("/gate/", ex -> {
			try {
				// Holds this reply until gate opens. An interrupt just lets the reply go out.
				gate.await();
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, PNG.length);
			ex.getResponseBody().write(PNG);
			ex.close();
		});
		server.createContext("/soap", ex -> {
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml;charset=UTF-8");
			byte[] body = ("echo:" + new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
			// Status 500 unless the request's Content-Type starts with application/soap+xml. The
			// body is echoed in both cases, so only the client's status check decides the result.
			ex.sendResponseHeaders(ex.getRequestHeaders().getFirst("Content-Type").startsWith("application/soap+xml") ? 200 : 500, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/**
	 * A cache folder under the SD card root, ending in a slash so that file names can be appended.
	 */
	private static String sdcard(String name) {
		return MiwUtil.getSDCardRoot() + name + "/";
	}

	@Test
	public void downTaskReportsGrowingBytesThenTotal() throws Exception {
		// Field 0 of the first line of songs.txt is a song id, and that song's mp3 is the expected
		// download.
		String id = Files.readAllLines(Paths.get("stubs/box/songs.txt")).get(0).split("\\|")[0];
		byte[] mp3 = read("stubs/box/data/music/" + id + "/" + id + ".mp3");
		List<int[]> got = new ArrayList<int[]>();
		// Each message carries the task id as a string in obj, the bytes so far in arg1 and the
		// total in arg2.
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				assertEquals(DownTask.CMD_DOWNLOAD, msg.what);
				got.add(new int[] { Integer.parseInt((String) msg.obj), msg.arg1, msg.arg2 });
			}
		};
		String url = "http://box.zhangmen.baidu.com/data/music/" + id + "/" + id + ".mp3";
		DownTask task = new DownTask(RuntimeEnvironment.getApplication(), handler, "1", url, sdcard("down") + "a.mp3");
		task.Start();
		// Waits first for a report of the full size, then for the task to mark itself over.
		HostApp.waitFor(() -> !got.isEmpty() && got.get(got.size() - 1)[1] == mp3.length);
		HostApp.waitFor(() -> task.isOver());
		assertTrue(task.isOver());
		// Every report must name task 1, carry the full total, and grow strictly over the report
		// before it.
		for (int i = 0; i < got.size(); i++) {
			assertEquals(1, got.get(i)[0]);
			assertEquals(mp3.length, got.get(i)[2]);
			assertTrue(i == 0 || got.get(i)[1] > got.get(i - 1)[1]);
		}
		assertEquals(mp3.length, got.get(got.size() - 1)[1]);
		assertArrayEquals(mp3, read(sdcard("down") + "a.mp3"));

		got.clear();
		// A URL that does not exist must make task 2 report -4 in both arg1 and arg2.
		DownTask failing = new DownTask(RuntimeEnvironment.getApplication(), handler, "2", url + ".none", sdcard("down") + "b.mp3");
		failing.Start();
		HostApp.waitFor(() -> !got.isEmpty() && failing.isOver());
		assertArrayEquals(new int[] { 2, -4, -4 }, got.get(0));
	}

	@Test
	public void downTaskWaitsWhilePausedAndStopsForGood() throws Exception {
		List<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got.add(Message.obtain(msg));
			}
		};
		// Both requests hang at /gate/ until the latch opens, so Pause and Stop reach their tasks
		// before any byte arrives.
		DownTask paused = new DownTask(RuntimeEnvironment.getApplication(), handler, "p", base + "/gate/p.png", sdcard("down") + "p.png");
		DownTask stopped = new DownTask(RuntimeEnvironment.getApplication(), handler, "s", base + "/gate/s.png", sdcard("down") + "s.png");
		paused.Start();
		paused.Pause();
		stopped.Start();
		stopped.Stop();
		gate.countDown();
		HostApp.waitFor(() -> stopped.isOver());
		// The extra wait gives a task that kept running despite Pause time to post a message, and
		// none may do so.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(stopped.isOver());
		assertFalse(paused.isOver());
		assertTrue(got.isEmpty());

		// After Resume exactly one message must arrive, from task p, with the PNG length in arg1.
		paused.Resume();
		HostApp.waitFor(() -> paused.isOver() && !got.isEmpty());
		assertEquals(1, got.size());
		assertEquals("p", got.get(0).obj);
		assertEquals(PNG.length, got.get(0).arg1);
	}

	@Test
	public void showPicFetchesOnceThenShowsFromCache() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Two rounds, each with a fresh view. The first round fetches over HTTP and writes the
		// cache file. The second must read that file, so the request count stays at 1.
		for (int i = 1; i <= 2; i++) {
			ImageView view = new ImageView(app);
			new AnsyncShowPicTask(base + "/pic/cover.png", view, sdcard("pics")).execute();
			HostApp.waitFor(() -> view.getDrawable() != null);
			assertNotNull(view.getDrawable());
			assertEquals(1, picRequests.get());
			assertArrayEquals(PNG, read(sdcard("pics") + "cover.png"));
		}
	}

	@Test
	public void bitmapsOverHttpAndFromTheCacheFolder() {
		String url = base + "/pic/x.png";
		// The cache file is derived from the URL. It exists only after getHttpBitmap has fetched
		// and stored it.
		assertFalse(MiwUtil.FileIsExists(sdcard("img"), url));
		assertNotNull(MiwUtil.getHttpBitmap(sdcard("img"), url));
		assertTrue(MiwUtil.FileIsExists(sdcard("img"), url));
		assertNotNull(MiwUtil.getLoacalBitmap(sdcard("img"), url));
		// A URL that was never fetched has no cache file, so the local read gives null.
		assertNull(MiwUtil.getLoacalBitmap(sdcard("img"), base + "/pic/y.png"));
		// An address that cannot be parsed gives null instead of throwing.
		assertNull(MiwUtil.getHttpBitmap(sdcard("img"), "no address"));
		assertNotNull(MiwUtil.getImage(url));
		// No server context matches /none.png, so the server answers 404 and the result is null.
		assertNull(MiwUtil.getImage(base + "/none.png"));
	}

	@Test
	public void soapResponseOnlyFor200() {
		// The request is sent with a SOAP content type, since the server answers 200 only then,
		// and the result is the echoed body.
		assertEquals("echo:<a>查询</a>", MiwUtil.getResponse(base + "/soap", "<a>查询</a>"));
		// A null body and a 404 reply for /none both give an empty string.
		assertEquals("", MiwUtil.getResponse(base + "/soap", null));
		assertEquals("", MiwUtil.getResponse(base + "/none", "<a/>"));
	}

	@Test
	public void xmlRoundTripAllowsOnlyModelTypes() {
		BaiDuListItem item = new BaiDuListItem();
		item.setId("7");
		item.setName("晴天-周杰伦$$叶惠美");
		// The root element is the alias data.
		String xml = MiwUtil.genXML(item);
		assertTrue(xml, xml.startsWith("<data>"));
		BaiDuListItem back = (BaiDuListItem) MiwUtil.parseXML(xml, BaiDuListItem.class);
		assertEquals(item.toString(), back.toString());
		// XML that names a type other than the requested model class parses to null, and so does
		// empty input.
		assertNull(MiwUtil.parseXML("<java.io.File><path>/</path></java.io.File>", BaiDuListItem.class));
		assertNull(MiwUtil.parseXML("", BaiDuListItem.class));
	}

	@Test
	public void parseTimeLabels() throws Exception {
		SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		long now = System.currentTimeMillis();
		// A stamp taken just now reads as 刚刚更新.
		assertEquals("刚刚更新", MiwUtil.parseTime(MiwUtil.getTimeStamp()));
		// only a time of today gets a relative label
		String[][] cases = { { "900", "15分钟前" }, { "10800", "3小时前" }, { "172800", "" } };
		// Each case pairs a number of seconds before now with a relative label. When that moment
		// falls on an earlier day, as 172800 seconds always does, the expected label switches to
		// the MM月dd日 HH:mm form.
		for (String[] c : cases) {
			Date then = new Date(now - Long.parseLong(c[0]) * 1000);
			String expected = day.format(then).equals(day.format(new Date(now))) ? c[1]
					: new SimpleDateFormat("MM月dd日 HH:mm").format(then);
			// The stamp passes as its formatted digits read as one long number.
			assertEquals(expected, MiwUtil.parseTime(Long.parseLong(stamp.format(then))));
		}
	}

	@Test
	public void deviceInfo() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's default network state counts as connected.
		assertTrue(MiwUtil.checkNet(app));
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		assertFalse(MiwUtil.isWiFiEnabled(app));
		DisplayMetrics d = app.getResources().getDisplayMetrics();
		// The display info is the height, then X, then the width.
		assertEquals(d.heightPixels + "X" + d.widthPixels, MiwUtil.getDispInfo(app));

		// The permission is granted first so that the phone identifiers can be read.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSubscriberId("460000000000002");
		shadowOf(tm).setLine1Number("13800000000");
		String sim = MiwUtil.getSIMInfo(app);
		// The SIM info ends with the device id, subscriber id, model with release and SDK, display
		// info and line number, joined by colons.
		assertTrue(sim, sim.endsWith(":860000000000001:460000000000002:" + android.os.Build.MODEL + "("
				+ android.os.Build.VERSION.RELEASE + ")(" + android.os.Build.VERSION.SDK + "):" + MiwUtil.getDispInfo(app) + ":13800000000"));

		PackageInfo other = new PackageInfo();
		other.packageName = "cn.other.app";
		other.applicationInfo = new android.content.pm.ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		other.applicationInfo.nonLocalizedLabel = "音乐助手";
		// A package installed with a fixed label must appear among the comma-separated app names.
		shadowOf(app.getPackageManager()).installPackage(other);
		assertTrue(Arrays.asList(MiwUtil.getAllAppName(app).split(",")).contains("音乐助手"));
	}

	@Test
	public void listDirsAndDelAD() {
		String root = MiwUtil.getSDCardRoot();
		new File(root + "music/a/x").mkdirs();
		new File(root + "music/b").mkdirs();
		// Deleting a path that does not exist must not throw.
		Util.DelAD(root + "music/none");
		// The given parent marker comes first, followed by the subfolder names in no set order, so
		// they are compared through a TreeSet.
		List<String> dirs = Pub.listDirs(root + "music", "..");
		assertEquals("..", dirs.get(0));
		assertEquals(Arrays.asList("a", "b"), new ArrayList<String>(new java.util.TreeSet<String>(dirs.subList(1, 3))));
		assertEquals(3, dirs.size());
		// Listing the SD card root itself adds no parent marker.
		assertFalse(Pub.listDirs(root, "..").contains(".."));

		// DelAD removes the folder together with its nested subfolders.
		Util.DelAD(root + "music");
		assertFalse(new File(root + "music").exists());
	}
}
