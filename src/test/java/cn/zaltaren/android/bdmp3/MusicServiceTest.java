/*
 * Tests the player service through Pub's static calls. Each Pub call asks for the service with an
 * intent, and host() delivers that intent, creating the service on the first call. Before every
 * test three empty temp files are registered as local songs, every media source reports 60
 * seconds, and the position and mode reset to 0. The checks cover the current song, the data
 * source, the playing state, notification 824, call handling and stopping.
 */
package cn.zaltaren.android.bdmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.zaltaren.android.bdmp3.model.BaiDuListItem;
import cn.zaltaren.android.bdmp3.service.MusicService;
import cn.zaltaren.android.bdmp3.service.Pub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The background player, driven through Pub's calls; the host starts the service they ask for. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
	private Application app;
	private ServiceController<MusicService> service;

	@Before
	public void songs() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// 60000 ms of length with no preparation delay, so the shadow player can prepare and play
		// the empty files.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
		Pub.MusicComponent = new ComponentName(app, MusicService.class);
		Pub.localMusics = new ArrayList<BaiDuListItem>();
		for (String name : new String[] { "晴天-周杰伦$$叶惠美", "后来-刘若英$$我等你", "十年-陈奕迅$$黑白灰" }) {
			BaiDuListItem song = new BaiDuListItem();
			song.setName(name);
			// The id holds a file path, which becomes the player's data source, as assertPlaying
			// checks.
			song.setId(File.createTempFile("song", ".mp3").getPath());
			Pub.localMusics.add(song);
		}
		Pub.curPos = 0;
		Pub.curMode = 0;
	}

	/** Hands the intent that the last Pub call sent to the service, as the host does. */
	private void host() {
		// Takes the oldest pending start intent, so each Pub call has to be paired with exactly
		// one host() call.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(Pub.MusicComponent, intent.getComponent());
		// The service is built once and then reused, and every later intent goes to the same
		// running instance.
		if (service == null)
			service = Robolectric.buildService(MusicService.class, intent).create();
		service.withIntent(intent).startCommand(0, 1);
		// Runs the work the command posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertPlaying(int pos) {
		BaiDuListItem song = Pub.localMusics.get(pos);
		assertEquals(pos, Pub.curPos);
		assertSame(song, Pub.curMP3);
		assertEquals(DataSource.toDataSource(song.getId()), shadowOf(Pub.mediaPlayer).getDataSource());
		assertTrue(Pub.mediaPlayer.isPlaying());
		// The service shows the current song as singer:song in notification 824.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(824);
		assertEquals(song.getSinger() + ":" + song.getSong(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void playsWrapsAtBothEndsAndStops() {
		// From position 1 of 3, next goes to 2 and then wraps to 0, and previous from 0 wraps to
		// 2.
		Pub.curPos = 1;
		Pub.playMusic(app);
		host();
		assertPlaying(1);
		Pub.nextMusic(app);
		host();
		assertPlaying(2);
		Pub.nextMusic(app);
		host();
		assertPlaying(0);
		Pub.prevMusic(app);
		host();
		assertPlaying(2);

		Pub.stopMusic(app);
		host();
		// stopMusic makes the service stop itself and cancel notification 824.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(824));
		Pub.stopService(app);
		assertEquals(Pub.MusicComponent, shadowOf(app).getNextStoppedService().getComponent());
		service.destroy();
		// The shadow method is reached by reflection; after destroy, no listener may remain
		// registered for call state.
		Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)),
				"getListenersForFlags", ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
		assertFalse(listeners.iterator().hasNext());
	}

	@Test
	public void randomModePicksASongOfTheList() {
		// Mode 1 chooses at random. Even from the out-of-range position 99, the chosen position
		// must fall inside the list.
		Pub.curMode = 1;
		Pub.curPos = 99;
		Pub.nextMusic(app);
		host();
		assertTrue(Pub.curPos >= 0 && Pub.curPos < Pub.localMusics.size());
		assertPlaying(Pub.curPos);
	}

	@Test
	public void pausesOnACallAndPlaysAgainAfter() {
		Pub.playMusic(app);
		host();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call must pause playback, and returning to idle must resume it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Pub.mediaPlayer.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Pub.mediaPlayer.isPlaying());
	}

	@Test
	public void tryStreamsTheSongsLinkFromTheMusicServer() throws Exception {
		String[] first = Files.readAllLines(Paths.get("stubs/box/songs.txt")).get(0).split("\\|");
		BaiDuListItem item = new BaiDuListItem();
		item.setName(first[1]);
		Thread[] player = new Thread[1];
		// Records the thread that sets the data source, to prove that streaming is set up off the
		// main thread.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			player[0] = Thread.currentThread();
			return new ShadowMediaPlayer.MediaInfo(60_000, 0);
		});
		// Only the name is set, so the song has to be looked up by name before its link can be
		// streamed.
		Pub.tryMusic(app, item);
		host();
		// Waits because the lookup and the player setup finish on a worker thread.
		HostApp.waitFor(() -> shadowOf(Pub.mediaPlayer).getDataSource() != null && Pub.mediaPlayer.isPlaying());
		assertNotSame(Looper.getMainLooper().getThread(), player[0]);
		assertEquals(item.getName(), Pub.curMP3.getName());
		// Both the folder and the file of the link are named by the first stub song's id.
		assertEquals(DataSource.toDataSource("http://box.zhangmen.baidu.com/data/music/" + first[0] + "/" + first[0] + ".mp3"),
				shadowOf(Pub.mediaPlayer).getDataSource());
		assertTrue(Pub.mediaPlayer.isPlaying());
	}
}
