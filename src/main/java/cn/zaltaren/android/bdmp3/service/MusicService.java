/*
 * Plays the shared local song list, or one streamed preview, in the background. Start intents
 * drive it, and their action selects play, pause, next, previous or preview. Position, play mode
 * and the current song live in Pub's static fields, so the UI and the service read and write the
 * same state, and init() plays whatever Pub.curPos points to. A phone-state listener sends call
 * states through the handler to pause on a ringing or active call and resume when idle. A partial
 * wake lock keeps the CPU running, a completion listener moves to the next song, and notification
 * 824 shows the current song until pause, failure or destroy cancels it.
 */
package cn.zaltaren.android.bdmp3.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.zaltaren.android.bdmp3.MainActivity;
import cn.zaltaren.android.bdmp3.R;
import cn.zaltaren.android.bdmp3.model.ASong;
import cn.zaltaren.android.bdmp3.model.BaiDuListItem;

import java.io.IOException;
import java.util.List;
import java.util.Random;

/**
 * 提供后台播放的服务
 * 
 */
public class MusicService extends Service {
	/**
	 * Same list object as Pub.localMusics, assigned in onCreate; while it is null, init() plays
	 * nothing and the completion listener cancels the notification instead of advancing.
	 */
	private List<BaiDuListItem> songs = null;
	/**
	 * Holds the same instance as Pub.mediaPlayer once initPlayer has run; onDestroy clears both
	 * references together.
	 */
	private MediaPlayer mMediaPlayer;
	private PowerManager.WakeLock mWakeLock;
	private NotificationManager nm;
	private MyPhoneCallListener myPhoneCallListener;

	/**
	 * Receives messages from MyPhoneCallListener whose what is a TelephonyManager call state and
	 * whose obj is the incoming number.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String incomingNumber = (String) msg.obj;
			if (mMediaPlayer != null) {
				try {
					switch (msg.what) {
					case TelephonyManager.CALL_STATE_IDLE:// 挂机
						// start() is called on every return to idle, whether or not a call had
						// paused playback.
						mMediaPlayer.start();
						break;
					case TelephonyManager.CALL_STATE_RINGING:// 来电
					case TelephonyManager.CALL_STATE_OFFHOOK:// 通话
						// The isPlaying check keeps pause() from being called on a player that is
						// not started.
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.pause();
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					// On any player exception only the incoming number is printed, and the player
					// is left as it was.
					System.out.println(incomingNumber);
				}
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service unbindable; it is driven only by startService intents
		// such as those Pub's helpers send.
		return null;
	}

	/**
	 * 播放当前位置的歌曲并更新通知栏
	 */
	private void init() {
		// Only an in-range index plays: with 3 songs, a curPos of 3 or more does nothing, which is
		// why play() and next() wrap it to 0 first.
		if (songs != null && songs.size() > Pub.curPos) {
			try {
				BaiDuListItem item = songs.get(Pub.curPos);
				// The title is published and the notification updated before the player is
				// touched, so the new song name shows even if preparing then fails.
				Pub.curSongName = item.getSinger() + ":" + item.getSong();
				showNotification(R.drawable.icon_play, item.getSong(), "蜜我音乐",
						Pub.curSongName);
				// Recreates the player, with both listeners attached, if the reference has been
				// cleared.
				if (mMediaPlayer == null) {
					initPlayer();
				}
				if (item != null) {
					Pub.curMP3 = item;
					// reset() returns the player to idle so a new data source can be set whatever
					// state the previous song left it in; the item's id serves as the source.
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(item.getId());
					// prepare() is synchronous, so this call blocks until the source is ready.
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Setup order: the call listener and wake lock come first, then the player. songs is read
		// from Pub.localMusics once here, so a new list assigned to Pub.localMusics later is not
		// seen by this instance.
		monitorCallState();
		addWakeLock();
		initPlayer();
		songs = Pub.localMusics;
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	/**
	 * 初始化播放器
	 */
	private void initPlayer() {
		Pub.mediaPlayer = new MediaPlayer();
		mMediaPlayer = Pub.mediaPlayer;
		mMediaPlayer.setOnCompletionListener(listener);
		mMediaPlayer.setOnErrorListener(errListener);
	}

	private void monitorCallState() {
		// onDestroy unregisters this same listener instance with LISTEN_NONE, so it is kept in a
		// field.
		myPhoneCallListener = new MyPhoneCallListener(handler);
		// 取得一个实例
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// 注册
		tm.listen(myPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Any exception during dispatch, such as an intent with no action, cancels the
		// notification and prints a message instead of stopping the service.
		try {
			super.onStart(intent, startId);
			if (intent != null) {
				String action = intent.getAction();
				if (action.equals(Pub.PLAY_ACTION)) {
					play();
				} else if (action.equals(Pub.PAUSE_ACTION)) {
					pause();
				} else if (action.equals(Pub.NEXT_ACTION)) {
					next();
				} else if (action.equals(Pub.PREVIOUS_ACTION)) {
					previous();
				} else if (action.equals(Pub.TRY_ACTION)) {
					// The item arrives as the Serializable "item" extra that Pub.tryMusic puts
					// into the intent.
					final BaiDuListItem item = (BaiDuListItem) intent
							.getSerializableExtra("item");
					// The song's link is fetched and the stream prepared off the main thread.
					new Thread() {
						public void run() {
							try {
								tryMusic(item);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
		} catch (Exception e) {
			// nm is only set on the last line of onCreate, hence the null check.
			if (nm != null) {
				nm.cancel(824);
			}
			System.out.println("异常");
		}
	}

	/**
	 * 播放网络上的MP3
	 * 
	 * @param item
	 */
	private void tryMusic(BaiDuListItem item) {
		// Runs on the worker thread started in onStart, because getASong makes a blocking HTTP
		// request and prepare() blocks until the stream is ready. Only the first URL of the
		// looked-up song is used. If the lookup yields no URL, the notification still shows the
		// preview title but the player is left untouched.
		try {
			Pub.curSongName = "试听>" + item.getSinger() + ":" + item.getSong();
			showNotification(R.drawable.icon_play, item.getSong(), "蜜我音乐",
					Pub.curSongName);
			ASong aSong = Util.getASong(item);
			String url = "";
			if (aSong != null && aSong.getUrls() != null
					&& aSong.getUrls().get(0) != null) {
				url = aSong.getUrls().get(0).getTrueURL();
			}
			if (url != "") {
				Pub.curMP3 = item;
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(url);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 播放
	 */
	private void play() {
		try {
			// In random mode a fresh random index replaces the stored position; otherwise the
			// stored position is replayed, wrapped to 0 if it is past the end.
			if (Pub.PlayMode[Pub.curMode] == R.drawable.mode_repeaterandom) {
				Pub.curPos = genRandom();
			}
			if (Pub.curPos >= songs.size())
				Pub.curPos = 0;
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 更新状态栏
	public void showNotification(int icon, String tickertext, String title,
			String content) {
		// Tapping the notification opens MainActivity; the fixed id 824 makes each new song
		// replace the previous notification rather than add another.
		Notification notification = new Notification(icon, tickertext, System
				.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_LIGHTS;
		PendingIntent pt = PendingIntent.getActivity(this, 0, new Intent(this,
				MainActivity.class), 0);
		notification.setLatestEventInfo(this, title, content, pt);
		nm.notify(824, notification);
	}

	/**
	 * 暂停
	 */
	private void pause() {
		// Pausing stops the whole service, so onDestroy releases the player; the next play intent
		// creates a new service and player and starts again from Pub.curPos.
		stopSelf();
		nm.cancel(824);
	}

	/**
	 * 上一首
	 */
	private void previous() {
		try {
			// The position is decremented first and then, in random mode, replaced outright;
			// wrapping sends -1 to the last index, e.g. from 0 in a 5-song list to 4.
			Pub.curPos--;
			if (Pub.PlayMode[Pub.curMode] == R.drawable.mode_repeaterandom) {
				Pub.curPos = genRandom();
			}
			if (Pub.curPos < 0)
				Pub.curPos = songs.size() - 1;
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下一首播放
	 */
	protected void next() {
		try {
			// Forward counterpart of previous(): from index 4 of 5 songs, 5 wraps to 0. The
			// completion listener also calls this to advance after a track ends.
			Pub.curPos++;
			if (Pub.PlayMode[Pub.curMode] == R.drawable.mode_repeaterandom) {
				Pub.curPos = genRandom();
			}
			if (Pub.curPos >= songs.size())
				Pub.curPos = 0;
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		
		// Unregisters the call listener, releases the shared player and clears both references to
		// it; a single release frees the wake lock because it is not reference counted.
		try {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(myPhoneCallListener,
					PhoneStateListener.LISTEN_NONE);
			Pub.mediaPlayer.release();
			Pub.mediaPlayer = null;
			mMediaPlayer = null;
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
			nm.cancel(824);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * 取得一个随机数
	 * 
	 * @return
	 */
	private int genRandom() {
		// Seeds a new Random from the current time on each call and maps it into 0 to size-1 of
		// Pub.localMusics; a null or empty list throws inside the try, so 0 is returned.
		int x = 0;
		try {
			Random rdm = new Random(System.currentTimeMillis());
			x = Math.abs(rdm.nextInt()) % Pub.localMusics.size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return x;
	}

	/**
	 * 播放完毕的事件处理器
	 */
	private MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// With songs set, a finished track advances exactly like the next action, including
			// random mode and wraparound.
			if (songs != null) {
				next();
			} else {
				nm.cancel(824);
			}
		}
	};

	/**
	 * 发生错误时处理事件器
	 */
	private MediaPlayer.OnErrorListener errListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// reset() returns the player to idle after an error; returning false lets MediaPlayer
			// also call the completion listener, which then moves on to the next song.
			mp.reset();
			return false;
		}
	};
	/**
	 * 获取唤醒锁，保持后台播放
	 */
	private void addWakeLock() {
		try {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen is off, so playback
			// continues in the background.
			mWakeLock = pm.newWakeLock(
					PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.PARTIAL_WAKE_LOCK, "百度音乐");
			mWakeLock.acquire();
			// 设置为非引用，无论调用了多少次的acquire方法，只需一次release方法即可将锁释放。
			mWakeLock.setReferenceCounted(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
