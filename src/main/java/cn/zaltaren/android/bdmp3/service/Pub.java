/*
 * Holds process-wide static state that the UI and MusicService share: the player, play mode,
 * current index, song list, download map and save path. It also sends the service's command
 * intents. Each command helper sets one action string and targets MusicComponent explicitly, so
 * MusicComponent must be assigned before any helper is called, and the service reads the action in
 * onStart. listDirs lists subdirectory names for folder browsing.
 */
package cn.zaltaren.android.bdmp3.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import cn.zaltaren.android.base.MiwUtil;
import cn.zaltaren.android.bdmp3.R;
import cn.zaltaren.android.bdmp3.model.BaiDuListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Pub {
	/**
	 * Must be set to the music service's component before any of the helpers below is used.
	 */
	public static ComponentName MusicComponent;
	public final static String PLAY_ACTION = "cn.zaltaren.android.bdmp3.PLAY_ACTION";
	public final static String PAUSE_ACTION = "cn.zaltaren.android.bdmp3.PAUSE_ACTION";
	public final static String NEXT_ACTION = "cn.zaltaren.android.bdmp3.NEXT_ACTION";
	public final static String PREVIOUS_ACTION = "cn.zaltaren.android.bdmp3.PREVIOUS_ACTION";
	public final static String TRY_ACTION = "cn.zaltaren.android.bdmp3.TRY_ACTION";

	public static String SavePath = MiwUtil.getSDCardRoot() + "/miwBDMP3/";
	public static MediaPlayer mediaPlayer = null;// 播放器
	/**
	 * Icons double as mode ids: MusicService compares PlayMode[curMode] with the random icon, so
	 * curMode 1 plays in random order and 0 or 2 play by position.
	 */
	public static int[] PlayMode = { R.drawable.mode_repeateall,
			R.drawable.mode_repeaterandom, R.drawable.mode_sequence };// 播放模式
	public static int curMode = 0;// 播放模式
	/**
	 * Index into localMusics; MusicService wraps it to 0 past the end and to the last index below
	 * 0.
	 */
	public static int curPos = 0;// 当前播放位置
	public static String curSongName = "";
	/**
	 * Keyed by "singer-song"; Util.StartDownItem checks it to refuse a second download under the
	 * same name.
	 */
	public static HashMap<String, BaiDuListItem> downListMap = new HashMap<String, BaiDuListItem>();
	public static List<BaiDuListItem> localMusics = null;
	public static BaiDuListItem curMP3 = null;

	/**
	 * 启动音乐播放
	 */
	public static void playMusic(Context context) {
		Intent intent = new Intent(PLAY_ACTION);
		intent.setComponent(Pub.MusicComponent);
		context.startService(intent);
	}

	/**
	 * 上一首
	 * 
	 * @param context
	 */
	public static void prevMusic(Context context) {
		Intent intent = new Intent(PREVIOUS_ACTION);
		intent.setComponent(Pub.MusicComponent);
		context.startService(intent);
	}

	/**
	 * 下一首
	 * 
	 * @param context
	 */
	public static void nextMusic(Context context) {
		Intent intent = new Intent(NEXT_ACTION);
		intent.setComponent(Pub.MusicComponent);
		context.startService(intent);
	}

	/**
	 * 试听
	 * 
	 * @param context
	 * @param item
	 */
	public static void tryMusic(Context context, BaiDuListItem item) {
		// The item travels as a Serializable extra under the key "item", which MusicService reads
		// back.
		Intent intent = new Intent(TRY_ACTION);
		intent.putExtra("item", item);
		intent.setComponent(Pub.MusicComponent);
		context.startService(intent);
	}

	/**
	 * 暂停音乐播放
	 * 
	 * @param context
	 */
	public static void stopMusic(Context context) {
		Intent intent = new Intent(PAUSE_ACTION);
		intent.setComponent(Pub.MusicComponent);
		context.startService(intent);
	}

	public static void stopService(Context context) {
		// stopService matches the running service by component alone, so this intent needs no
		// action.
		Intent service = new Intent();
		service.setComponent(Pub.MusicComponent);
		context.stopService(service);
	}

	/**
	 * 获取指定目录下的所有子目录
	 * 
	 * @param path
	 * @param p
	 *            父目录路径
	 * @return
	 */
	public static List<String> listDirs(String path, String p) {
		// Returns the parent entry p first unless path equals the SD card root string, then the
		// bare names of each subdirectory; an unlistable path yields only p, or an empty list at
		// the root.
		File file = new File(path);
		File[] files = file.listFiles();
		List<String> retFiles = new ArrayList<String>();
		if (!path.equals(MiwUtil.getSDCardRoot())) {
			retFiles.add(p);
		}
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					retFiles.add(f.getName());
				}
			}
		}
		return retFiles;
	}
}
