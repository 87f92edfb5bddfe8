/*
 * Checks that starting MainActivity stores the service component, sets the preference flag and
 * builds three tabs. It then switches tabs to confirm that each tab's activity is hosted by
 * MainActivity and received the intended extras. The search field must be hidden on the category
 * screen, id 1, and shown on the search screen, id 5.
 */
package cn.zaltaren.android.bdmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TabHost;

import cn.zaltaren.android.bdmp3.model.Catlogs;
import cn.zaltaren.android.bdmp3.service.MusicService;
import cn.zaltaren.android.bdmp3.service.Pub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startOpensThreeTabsEachWithItsScreen() {
		// setup() runs create, start and resume, so the first tab's activity is already started.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(new ComponentName(main, MusicService.class), Pub.MusicComponent);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isbdmp3", false));
		TabHost tabs = main.getTabHost();
		assertEquals(3, tabs.getTabWidget().getTabCount());

		Activity top = main.getCurrentActivity();
		assertTrue(top instanceof TopActivity);
		assertSame(main, top.getParent());
		Catlogs.Catlog catlog = (Catlogs.Catlog) top.getIntent().getSerializableExtra("catlog");
		assertEquals(1, catlog.getId());
		assertEquals(main.getString(R.string.top), catlog.getName());

		// Switching tabs starts that tab's activity, which getCurrentActivity then returns.
		tabs.setCurrentTab(1);
		Activity online = main.getCurrentActivity();
		assertTrue(online instanceof OnlineActivity);
		assertSame(main, online.getParent());
		assertEquals(1, online.getIntent().getIntExtra("id", 0));
		assertEquals("分类", online.getIntent().getStringExtra("title"));
		assertEquals(View.GONE, online.findViewById(R.id.search).getVisibility());

		tabs.setCurrentTab(2);
		Activity search = main.getCurrentActivity();
		assertEquals(5, search.getIntent().getIntExtra("id", 0));
		assertEquals(main.getString(R.string.search), search.getIntent().getStringExtra("title"));
		assertEquals(View.VISIBLE, search.findViewById(R.id.search).getVisibility());
	}
}
