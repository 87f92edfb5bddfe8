/*
 * Keeps the activities that have been opened in one shared instance, so that exit() can finish all
 * of them in the order they were added and then forget them.
 */
package cn.zaltaren.android.base;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * 保存打开的界面，退出时统一关闭
 */
public class MyApplication extends Application {
	private List<Activity> activityList = new LinkedList<Activity>();
	private static MyApplication instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public synchronized static MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭所有界面
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Emptying the list drops the finished activities, so a later exit does not finish them
		// again.
		activityList.clear();
	}
}
