/*
 * Tests the two ways ActivitySelectAudio can finish. With one registered song, tapping its row,
 * setting the seek bar to 1500 and pressing Done gives RESULT_OK with extras "path" and "minTime".
 * With no audio, only the empty text shows and Back gives RESULT_CANCELED.
 */
package com.zaldefen.video.slow.fast.motion.audiogallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySelectAudioTest {

	@Before
	public void setUp() {
		// Registers the media store provider before each activity queries it.
		MediaHost.install();
	}

	@Test
	public void pickingASongAndAStartReturnsBoth() throws Exception {
		String song = MediaHost.audio("Music/song.mp3", 4);
		// Adds the song's store row and its player and retriever data, which is why the list holds
		// exactly one row.
		MediaHost.register(song);
		ActivitySelectAudio activity = Robolectric.setupActivity(ActivitySelectAudio.class);

		ListView list = activity.findViewById(R.id.audioList);
		assertEquals(1, list.getCount());
		// A null view at position 0 with id 0 selects the only row, as a tap would.
		list.performItemClick(null, 0, 0);
		SeekBar start = activity.findViewById(R.id.musicSeekBar);
		// The value 1500 is read back unchanged as the "minTime" extra.
		start.setProgress(1500);
		activity.findViewById(R.id.btnDone).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent data = shadowOf(activity).getResultIntent();
		assertEquals(song, data.getStringExtra("path"));
		assertEquals(1500, data.getIntExtra("minTime", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withNoAudioOnlyTheEmptyTextShowsAndBackCancels() {
		// No file is registered in this test.
		ActivitySelectAudio activity = Robolectric.setupActivity(ActivitySelectAudio.class);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyText).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.audioList).getVisibility());
		activity.findViewById(R.id.btnBack).performClick();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
