/*
 * Runs the video-to-MP3 and get-image tools on the inherited 4 s clip, from the home screen
 * through Journey to the output screen and the creations listing, and checks the files they write.
 * It also opens the MP3 trimmer screen directly. There it checks that the wake lock follows pause
 * and resume, and that playback errors close the loading dialog. The last test starts the audio
 * service itself while the Notices shadow records every notification text, so a failed write shows
 * in the last text posted.
 */
package com.zaldefen.video.slow.fast.motion.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.ActivityImageOutput;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerMp3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Video to MP3 and get image from the home screen to the creations screen that lists the new file. */
public class AudioImageJourneyTest extends ClipJourney {
	@Test
	public void videoToMp3KeepsTheRangesSoundOnly() throws Exception {
		journey.pick(R.id.btnGetMp3, clip);
		// Keeps the second half of the clip; the bounds read back below put its start between 1 s
		// and 3 s and its end past 3.9 s.
		journey.range(0.5, 1);
		// This tool's save brings up no sound dialog.
		assertNull(journey.save());
		String out = journey.export();

		// The bounds in ms that the service was started with; the -1 defaults make a missing extra
		// fail the check below.
		long min = journey.service.getLongExtra("minVal", -1), max = journey.service.getLongExtra("maxVal", -1);
		assertTrue(min > 1000 && min < 3000 && max > 3900);
		assertEquals("MyAudio", new File(out).getParentFile().getName());
		double[] lengths = Journey.lengths(out);
		// No picture length; the sound must last as long as the range, for example 2000 to 4000 ms
		// gives 2.0 s, within 0.2 s.
		assertEquals(0, lengths[0], 0);
		assertEquals((max - min) / 1000.0, lengths[1], 0.2);
		assertTrue(journey.result() instanceof ActivityImageOutput);
		assertTrue(Journey.listed(journey.creations).contains(new File(out).getName()));
	}

	/** The MP3 screen keeps the screen on only while in front, and a video that cannot play closes its loading dialog. */
	@Test
	public void videoToMp3ScreenWakeLockAndUnplayableVideo() throws Exception {
		Intent open = new Intent(journey.home, ActivityTrimmerMp3.class).putExtra("videouripath", clip);
		ActivityController<ActivityTrimmerMp3> screen = Robolectric.buildActivity(ActivityTrimmerMp3.class, open).setup();
		// Lets queued work run so the screen has taken its wake lock before the checks.
		Journey.idle();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		screen.pause();
		assertFalse(lock.isHeld());
		screen.resume();
		assertTrue(lock.isHeld());

		// Calls the video view's error listener directly, as if playback had failed.
		shadowOf((VideoView) screen.get().findViewById(R.id.addcutsvideoview)).getOnErrorListener().onError(null, 1, 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A path with no file behind it must also close the dialog and show the retry toast.
		Robolectric.buildActivity(ActivityTrimmerMp3.class, open.putExtra("videouripath", clip + ".missing")).setup();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Video have some problem retry", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void getImageSavesTheChosenFrameAsJpegListedWithTheImages() throws Exception {
		journey.pick(R.id.btnGetImage, clip);
		((SeekBar) journey.editor.findViewById(R.id.musicGrabSeekBar)).setProgress(2000);
		// At 10 fps the seek bar's 2000 ms is frame 20 of the clip, which the saved image is
		// compared with below.
		journey.editor.findViewById(R.id.btnCapture).performClick();
		ArrayList<View> back = new ArrayList<>();
		// The Back button is found by its text among all views in the screen's window, and the
		// first match is clicked.
		journey.editor.getWindow().getDecorView().findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_TEXT);
		back.get(0).performClick();
		assertNull(journey.back());

		File[] saved = new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor/MyImages").listFiles();
		assertEquals(1, saved.length);
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// A JPEG starts with the bytes FF D8.
		assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
		int[][] image = MediaHost.frames(saved[0].getPath());
		// The grey must be within 6 levels of the clip's frame 20 to allow for re-encoding; a
		// second value of 0 means the red block is top-left.
		assertEquals(MediaHost.frames(clip)[20][0], image[0][0], 6);
		assertEquals(0, image[0][1]);
		journey.creations(R.id.btnMyAudioImageCreation);
		assertTrue(Journey.listed(journey.creations).contains(saved[0].getName()));
	}

	@Test
	@Config(shadows = Notices.class)
	public void videoToMp3ThatCannotWriteItsFileIsNotReportedExported() throws Exception {
		// A plain file named MyAudio takes the place of the output folder, so the service cannot
		// write its MP3.
		new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor").mkdirs();
		new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor/MyAudio").createNewFile();
		// The list is static and outlives each test, so it is emptied first.
		Notices.texts.clear();
		ServiceRun.run(new Intent(RuntimeEnvironment.getApplication(), ServiceAudioProcessing.class)
				.putExtra("videoUri", clip).putExtra("minVal", 1000L).putExtra("maxVal", 3000L));
		// The last text posted is still the in-progress one with its Cancel, not a report that the
		// export finished.
		assertEquals("Exporting audio Cancel", Notices.texts.get(Notices.texts.size() - 1));
	}

	/** Keeps the text of every notification posted (the services cancel theirs at once). */
	@Implements(NotificationManager.class)
	public static class Notices extends ShadowNotificationManager {
		/**
		 * Shared by all instances; the test reads it after the service has run.
		 */
		static final List<String> texts = new ArrayList<>();

		@Implementation
		protected void notify(int id, Notification notification) {
			// String.valueOf turns a missing text into "null"; the super call keeps the usual
			// shadow bookkeeping.
			texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
			super.notify(id, notification);
		}
	}
}
