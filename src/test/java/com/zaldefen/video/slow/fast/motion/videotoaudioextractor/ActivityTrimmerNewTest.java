/*
 * Tests the trimmer that adds a clip's sound as a segment to the static
 * AppFlags.VIDEO_DETAILS_LIST_AUDIO list. open() starts it with the extras the list screen passes
 * and hands a prepared MediaPlayer to its VideoView; the RangeSeekBar is then the first child of
 * seekLayout. On save the trimmer appends the whole range, or in edit mode rewrites the entry at
 * listIndex, or refuses a clip without sound. The AppFlags.maxlimit cap on total range is static
 * too and is reset around each test.
 */
package com.zaldefen.video.slow.fast.motion.videotoaudioextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.ui.RangeSeekBar;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerMp3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrimmerNewTest {

	@Before
	public void setUp() {
		MediaHost.install();
		// The list and the limit are static and shared by every test, so both are reset here and
		// again after each test.
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.clear();
		AppFlags.maxlimit = 3600000;
		ActivitySelectedVideoList.navigation = null;
	}

	@After
	public void tearDown() {
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.clear();
		AppFlags.maxlimit = 3600000;
	}

	/** Opens the trimmer as the list screen does and lets both of its players report prepared. */
	private ActivityTrimmerNew open(String path, boolean editMode, int listIndex) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTrimmerNew.class)
				.putExtra("videouripath", path).putExtra("editMode", editMode).putExtra("listIndex", listIndex);
		// editMode and listIndex choose between adding a new entry and rewriting an existing one.
		ActivityTrimmerNew activity = Robolectric.buildActivity(ActivityTrimmerNew.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(path);
		player.prepare();
		VideoView video = activity.findViewById(R.id.addcutsvideoview);
		// Delivers the prepared callback the VideoView would get, with a player prepared on the
		// same clip, then idles the main looper again.
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static RangeSeekBar<?> bar(Activity activity) {
		// The bar is found by position: the first child that the trimmer added to seekLayout.
		return (RangeSeekBar<?>) ((ViewGroup) activity.findViewById(R.id.seekLayout)).getChildAt(0);
	}

	@Test
	public void saveAddsTheWholeClipAsASegment() throws Exception {
		String clip = MediaHost.clip("DCIM/talk.mp4");
		MediaHost.register(clip);
		ActivityTrimmerNew activity = open(clip, false, 0);

		activity.findViewById(R.id.btSave).performClick();

		assertEquals(1, AppFlags.VIDEO_DETAILS_LIST_AUDIO.size());
		VideoSegmentsDetails segment = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(0);
		assertEquals(clip, segment.getVideoPath());
		assertEquals(0, segment.getStartTime());
		// Without a drag the segment spans the whole clip, from 0 to MP_DURATION.
		assertEquals(ActivityTrimmerMp3.MP_DURATION, segment.getEndTime());
		assertTrue(segment.getAudioFlag());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void editRestoresTheSavedRangeAndRewritesOnlyThatEntry() throws Exception {
		String clip = MediaHost.clip("DCIM/talk.mp4");
		MediaHost.register(clip);
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails("a", clip, 0, 2000, true));
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails("b", clip, 1000, 3000, true));
		ActivityTrimmerNew activity = open(clip, true, 1);
		RangeSeekBar<?> bar = bar(activity);
		// Edit mode restores the range of entry 1, 1000 to 3000 ms.
		assertEquals(1000, bar.getSelectedMinValue());
		assertEquals(3000, bar.getSelectedMaxValue());

		// Drag the right thumb to the end of the bar.
		float radius = 12 * activity.getResources().getDisplayMetrics().density;
		// The radius is 12 dp in pixels; from is the x of 3000 ms on a bar whose thumb centres run
		// from radius to width minus radius.
		float from = radius + 3000f / ActivityTrimmerMp3.MP_DURATION * (bar.getWidth() - 2 * radius);
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		// Moving to the bar's full width goes past the last thumb position, so the max clamps to
		// MP_DURATION.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));

		// Exactly enough for the other entry and the new range: the old range of the edited entry
		// must not count.
		AppFlags.maxlimit = 2000 + ActivityTrimmerMp3.MP_DURATION - 1000;
		// With MP_DURATION at 4000, for example, the cap is 2000 + 3000 = 5000: entry 0's 2000 ms
		// plus the new 1000 to 4000 ms. Counting entry 1's old 2000 ms as well would go past it
		// and refuse the save.
		activity.findViewById(R.id.btSave).performClick();

		assertEquals(2, AppFlags.VIDEO_DETAILS_LIST_AUDIO.size());
		// Entry 0 keeps its end of 2000 ms; only entry 1 is rewritten.
		assertEquals(2000, AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(0).getEndTime());
		assertEquals(1000, AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(1).getStartTime());
		assertEquals(ActivityTrimmerMp3.MP_DURATION, AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(1).getEndTime());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void aClipWithoutSoundIsRefused() throws Exception {
		String clip = MediaHost.clip("DCIM/silent.mp4", 160, 120, 4, 10, false);
		MediaHost.register(clip);
		ActivityTrimmerNew activity = open(clip, false, 0);

		activity.findViewById(R.id.btSave).performClick();

		assertEquals(0, AppFlags.VIDEO_DETAILS_LIST_AUDIO.size());
		// The refusal keeps the screen open with an alert and adds no entry.
		assertFalse(activity.isFinishing());
		assertEquals("This video have no audio.Select another Video.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
