package cn.zaltaren.android.bdmp3;

import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.zaltaren.android.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): opens MainActivity under Robolectric, its host, and prints the tabs
 * and what the first tab's screen shows once it has loaded. Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {
	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabWidget tabs = main.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TextView label = tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			System.out.println("tab " + i + ": " + label.getText());
		}
		BaseActivity first = (BaseActivity) main.getCurrentActivity();
		HostApp.waitFor(() -> !first.Dialog.isShowing());
		System.out.println(((TextView) first.findViewById(R.id.title)).getText() + "  "
				+ ((TextView) first.findViewById(R.id.nums)).getText());
		ListView list = first.findViewById(R.id.listViewMusic);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}
	}
}
