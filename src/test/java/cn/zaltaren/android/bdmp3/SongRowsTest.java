/*
 * Renders song rows through ListViewAdapter with an InfoInitor on a created TopActivity, with one
 * test for each mode string. The row helper also checks view reuse and the menu button's position
 * tag. The song helper builds items whose name packs Song-Singer before $$ and the album after it.
 */
package cn.zaltaren.android.bdmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zaltaren.android.bdmp3.adapter.InfoInitor;
import cn.zaltaren.android.bdmp3.model.BaiDuListItem;
import cn.zaltaren.android.bdmp3.service.Pub;
import cn.zaltaren.android.listViewAdapter.ListViewAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Song rows as InfoInitor fills them through ListViewAdapter, in each of its modes. */
@RunWith(RobolectricTestRunner.class)
public class SongRowsTest {

	private View row(String mode, BaiDuListItem item) {
		TopActivity screen = Robolectric.buildActivity(TopActivity.class).create().get();
		ListViewAdapter adapter = new ListViewAdapter(new InfoInitor(screen), Arrays.asList(item, item), mode);
		assertEquals(2, adapter.getCount());
		View first = adapter.getView(0, null, null);
		// Passing the first view back as the recycled view must return that same view, and its
		// menu button tag then holds the new position 1.
		View row = adapter.getView(1, first, null);
		assertEquals(first, row);
		assertEquals(1, row.findViewById(R.id.btnMenu).getTag());
		return row;
	}

	private static BaiDuListItem song(int fileLength) {
		BaiDuListItem item = new BaiDuListItem();
		item.setName("晴天-周杰伦$$叶惠美");
		item.setFileLength(fileLength);
		return item;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void plainRowShowsSongSingerAlbum() {
		View row = row("", song(100));
		assertEquals("晴天", text(row, R.id.item_Song));
		assertEquals("周杰伦", text(row, R.id.item_Singer));
		assertEquals("叶惠美", text(row, R.id.item_AlbumnName));
		assertEquals(View.GONE, row.findViewById(R.id.down_progress).getVisibility());
	}

	@Test
	public void downListRowShowsProgressAndPercent() {
		BaiDuListItem downing = song(200);
		downing.setCurPos(74);
		// The download map is keyed Singer-Song, and the row takes its progress from that entry.
		// Max 200 and position 74 come from the entry, not the row's own 100, and 74 of 200 shows
		// as 37%.
		Pub.downListMap.put("周杰伦-晴天", downing);
		View row = row("MOTHED_DOWNLIST", song(100));
		ProgressBar bar = row.findViewById(R.id.down_progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(200, bar.getMax());
		assertEquals(74, bar.getProgress());
		assertEquals("37%", text(row, R.id.item_Dur));
		// The map is static, so it is cleared here to keep other tests from seeing this entry.
		Pub.downListMap.clear();
	}

	@Test
	public void localRowShowsMinutesAndSeconds() {
		// 125 seconds read as 2:05.
		assertEquals("2:05", text(row("LOCAL_MUSIC", song(125)), R.id.item_Dur));
	}

	@Test
	public void folderRowShowsFolderIconWithoutMenu() {
		View row = row("FOLDER", song(100));
		ImageView icon = row.findViewById(R.id.playState);
		// Folder rows swap the play icon for the folder drawable and hide both the duration and
		// the menu button.
		assertEquals(R.drawable.folder, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, row.findViewById(R.id.item_Dur).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.btnMenu).getVisibility());
	}
}
