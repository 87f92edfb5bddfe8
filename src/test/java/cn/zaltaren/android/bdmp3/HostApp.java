/*
 * Test application that lets TabActivity host real screens under Robolectric. A lifecycle callback
 * copies each activity's framework parent into its shadow before the activity is created. The
 * empty shadows for TabHost, TabSpec, ActivityGroup and TabActivity declare no @Implementation
 * methods, so wherever they are in use the real framework code of those classes runs. waitFor
 * polls a condition while it drains the main looper.
 */
package cn.zaltaren.android.bdmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: lets MainActivity's TabActivity start its screens, each with
 * MainActivity as its parent, as a device does.
 */
public class HostApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity a, Bundle b) {
				// This runs before onCreate, so getParent() already returns the hosting activity
				// while the screen builds itself.
				shadowOf(a).setParent(ReflectionHelpers.getField(a, "mParent"));
			}
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	/** Runs the main looper until done() holds, while the screens' worker threads finish. */
	public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Gives up after 200 rounds of 50 ms, about ten seconds, without failing; callers assert
		// afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Work that worker threads post to the main looper runs only when the looper is idled
			// here.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class SandboxShadow {
		/**
		 * Reports that no intent targets a sandbox activity, so starting an activity never takes
		 * that path.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
