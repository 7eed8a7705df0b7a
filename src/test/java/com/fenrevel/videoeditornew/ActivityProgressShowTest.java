/*
 * Tests ActivityProgressShow by driving it only through the static AppFlags fields it reads:
 * running and delete flags, phase (vidProcess), tool (activityType), percentage (progressVal) and
 * output name (strname). Each test opens a fresh screen with open(), changes the flags, then polls
 * with await() until the label and bar show the expected pair. These fields are static and outlive
 * each test, so setUp and tearDown put them back into a known state.
 */
package com.fenrevel.videoeditornew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.ActivityImageOutput;
import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.resizesquare.ActivityResizeSquareCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.rotateflip.ActivityRotateFlipCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.slowfast.ActivitySlowFastCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.trimmute.ActivityTrimMuteCreations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityProgressShowTest {
	private ActivityProgressShow progress;
	private ProgressBar bar;
	private TextView text;
	private Button button;

	@Before
	public void setUp() {
		// The running flag makes the screen open in its exporting state, and strname becomes the
		// title checked at the end of the first test.
		AppFlags.isVideoConversionProgress = true;
		AppFlags.isVideoDeleteConversionProgress = false;
		AppFlags.vidProcess = 0;
		AppFlags.activityType = 1;
		AppFlags.strname = "/out/clip.mp4";
		AppFlags.strVidPath = "";
	}

	@After
	public void tearDown() {
		// Static fields persist across tests in the same JVM, so this keeps the next test from
		// opening a screen that thinks an export is still running.
		AppFlags.isVideoConversionProgress = false;
	}

	/**
	 * Rows {vidProcess, activityType, progressVal, bar, text}: the bar never goes back, stops at 99
	 * until the end, and the label says audio in the audio phase and for the MP3 tool (5).
	 */
	@Test
	public void followsTheExportThenShowsTheResult() throws Exception {
		// Row 2 feeds 20 after 40 and still expects 40. Row 3 has vidProcess 1, so the label reads
		// audio. Row 4 is tool 5 in phase 0 and also reads audio. Row 5 feeds 150 and is held at
		// 99.
		Object[][] rows = { { 0, 1, 40, 40, "Exporting Video... 40%" }, { 0, 1, 20, 40, "Exporting Video... 40%" },
				{ 1, 1, 60, 60, "Exporting Audio... 60%" }, { 0, 5, 70, 70, "Exporting Audio... 70%" },
				{ 0, 3, 150, 99, "Exporting Video... 99%" } };
		open();
		for (Object[] row : rows) {
			AppFlags.vidProcess = (Integer) row[0];
			AppFlags.activityType = (Integer) row[1];
			AppFlags.progressVal = (Integer) row[2];
			// Row 2 expects the same pair as row 1, so await() would return at once. The pause
			// gives the screen time to read the lower value and prove it does not move the bar
			// back.
			Thread.sleep(450);
			await(row[4] + " " + row[3]);
			assertEquals(row[4], text.getText().toString());
			assertEquals(row[3], bar.getProgress());
		}
		assertEquals("/out/clip.mp4", ((TextView) progress.findViewById(R.id.progresstitle)).getText().toString());
		assertEquals("Cancel", button.getText().toString());

		// Clearing the running flag is what ends the export; the screen then moves to 100 and
		// relabels its button.
		AppFlags.isVideoConversionProgress = false;
		await("Export Successful 100");
		assertEquals("Result", button.getText().toString());
		// A normal finish leaves the delete flag false; only Cancel sets it, as the last test
		// shows.
		assertFalse(AppFlags.isVideoDeleteConversionProgress);
	}

	/** Rows {activityType, creations screen (null: none)}: "Result" opens the tool's creations. */
	@Test
	public void resultOpensTheCreationsOfTheToolThatRan() throws Exception {
		Object[][] rows = { { 1, ActivitySlowFastCreations.class }, { 2, ActivitySlowFastCreations.class },
				{ 3, ActivityRotateFlipCreations.class }, { 4, ActivityRotateFlipCreations.class },
				{ 5, ActivityImageOutput.class }, { 6, ActivityImageOutput.class },
				{ 7, ActivityReverseAddAudioCreations.class }, { 8, ActivityReverseAddAudioCreations.class },
				{ 11, ActivityTrimMuteCreations.class }, { 12, ActivityTrimMuteCreations.class },
				{ 13, ActivityResizeSquareCreations.class }, { 14, ActivityResizeSquareCreations.class },
				{ 15, ActivityMergeVideoAudioCreations.class }, { 16, ActivityMergeVideoAudioCreations.class },
				{ 9, null } };
		// With the flag already clear, each new screen goes straight to the finished state without
		// any progress rows.
		AppFlags.isVideoConversionProgress = false;
		for (Object[] row : rows) {
			AppFlags.activityType = (Integer) row[0];
			// A new activity is needed for each row because clicking Result finishes the previous
			// one.
			open();
			await("Export Successful 100");
			button.performClick();
			Intent next = shadowOf(progress).getNextStartedActivity();
			// Row {9, null} asserts that nothing is started, yet the screen still has to finish.
			assertEquals("activityType " + row[0], row[1] == null ? null : ((Class<?>) row[1]).getName(),
					next == null ? null : next.getComponent().getClassName());
			assertTrue(progress.isFinishing());
		}
	}

	@Test
	public void cancelStopsTheExport() throws Exception {
		open();
		// The button still reads Cancel here. Clicking it marks the output for deletion, stops the
		// export and closes the screen without opening anything.
		button.performClick();
		assertTrue(AppFlags.isVideoDeleteConversionProgress);
		assertFalse(AppFlags.isVideoConversionProgress);
		assertTrue(progress.isFinishing());
		assertNull(shadowOf(progress).getNextStartedActivity());
	}

	private void open() {
		// setup() takes the activity through create, start and resume, so its views exist for the
		// lookups below.
		progress = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
		bar = progress.findViewById(R.id.progressBar);
		text = progress.findViewById(R.id.textView1);
		button = progress.findViewById(R.id.nbtnCancel);
	}

	/** Runs the main looper (the screen's thread posts to it) until text and bar read "TEXT BAR", up to 5 s. */
	private void await(String shown) throws InterruptedException {
		// The loop just stops after 5 s if the pair never matches. The assertEquals calls after
		// each await() then report what was actually shown.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
				&& !shown.equals(text.getText() + " " + bar.getProgress());) {
			Thread.sleep(50);
			Journey.idle();
		}
	}
}
