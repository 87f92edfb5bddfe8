/*
 * Builds the start screen as three tabs. The chart tab opens TopActivity with a catalog of id 1.
 * The category tab and the search tab both open OnlineActivity, with ids 1 and 5. Before it adds
 * the tabs, it stores the player service component in Pub and sets a preference flag.
 */
package cn.zaltaren.android.bdmp3;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import cn.zaltaren.android.bdmp3.model.Catlogs;
import cn.zaltaren.android.bdmp3.service.MusicService;
import cn.zaltaren.android.bdmp3.service.Pub;

/**
 * 启动界面：排行榜、分类、搜索三个标签
 */
public class MainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pub's player calls use this component as the target of the intents they send, so it has
		// to be set before any tab screen can play.
		Pub.MusicComponent = new ComponentName(this, MusicService.class);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isbdmp3", true).commit();

		TabHost tabHost = getTabHost();
		// Catlog is an inner class, so creating it needs an enclosing Catlogs instance.
		Catlogs.Catlog catlog = new Catlogs().new Catlog();
		catlog.setId(1);
		catlog.setName(getString(R.string.top));
		Intent top = new Intent(this, TopActivity.class);
		top.putExtra("catlog", catlog);
		tabHost.addTab(tabHost.newTabSpec("top").setIndicator(getString(R.string.top)).setContent(top));
		tabHost.addTab(tabHost.newTabSpec("catlog").setIndicator("分类").setContent(online(1, "分类")));
		tabHost.addTab(tabHost.newTabSpec("search").setIndicator(getString(R.string.search))
				.setContent(online(5, getString(R.string.search))));
	}

	/**
	 * The id extra selects what OnlineActivity shows: 1 hides the search field and 5 shows it.
	 */
	private Intent online(int id, String title) {
		Intent intent = new Intent(this, OnlineActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		return intent;
	}
}
