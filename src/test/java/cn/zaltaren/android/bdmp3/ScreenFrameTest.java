/*
 * Drives the screens' shared frame through MainActivity under Robolectric. The first test opens
 * the second tab, waits for its load to end, then exits through the back dialog and expects both
 * opened screens to finish. The second test checks the options menu and the per-key first-run
 * flag.
 */
package cn.zaltaren.android.bdmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import cn.zaltaren.android.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The screens' common frame (BaseActivity) on screens that MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFrameTest {

	/** The screens' loading threads still alive. */
	private static List<Thread> loaders() {
		List<Thread> alive = new ArrayList<Thread>();
		// Nested classes of BaseActivity, such as an anonymous Thread subclass, are named with the
		// outer class name and a dollar sign, and that prefix is how loader threads are spotted.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getClass().getName().startsWith(BaseActivity.class.getName() + "$"))
				alive.add(t);
		return alive;
	}

	@Test
	public void backAsksBeforeExitAndExitClosesEveryScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BaseActivity top = (BaseActivity) main.getCurrentActivity();
		main.getTabHost().setCurrentTab(1);
		BaseActivity online = (BaseActivity) main.getCurrentActivity();
		// Switching tabs starts the screen's load, which shows its dialog at once. Waiting for
		// both the dialog and the threads to finish keeps the back press from racing a running
		// load.
		assertTrue(online.Dialog.isShowing());
		HostApp.waitFor(() -> !online.Dialog.isShowing());
		HostApp.waitFor(() -> loaders().isEmpty());
		assertEquals(Collections.emptyList(), loaders());

		// Back returns true and only opens a dialog, so the screen stays open until a choice is
		// made.
		assertTrue(online.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals("后台播放", exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("不退出", exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertFalse(top.isFinishing());
		exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The looper is idled so that any work the click posted has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(top.isFinishing());
		assertTrue(online.isFinishing());
	}

	@Test
	public void optionsMenuAndFirstRunFlags() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BaseActivity top = (BaseActivity) main.getCurrentActivity();
		RoboMenu menu = new RoboMenu(top);
		top.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		assertEquals("关于", menu.getItem(0).getTitle());
		assertEquals("重新登录", menu.getItem(1).getTitle());
		assertEquals("退出", menu.getItem(2).getTitle());
		top.onMenuItemClick(menu.getItem(2));
		assertEquals("退出", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		// The flag is true only on a key's first call, and each key keeps its own flag.
		assertTrue(top.isFirstRUN("guide"));
		assertFalse(top.isFirstRUN("guide"));
		assertTrue(top.isFirstRUN("help"));
	}
}
