/*
 * Drives the slow- and fast-motion flows through the journey helper from ClipJourney. Each run
 * picks the clip with a home button, confirms the save dialog and exports, then checks the
 * output's folder, the creations screen it lands on, and its frames and lengths. The cancel test
 * instead runs the export on a background thread. It polls the shared AppFlags progress so that
 * Cancel is pressed while the output file exists.
 */
package com.zaldefen.video.slow.fast.motion.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.mycreations.slowfast.ActivitySlowFastCreations;

import org.junit.Test;

import java.io.File;

/** Slow and fast motion from the home screen to the creations screen; Cancel on the progress screen. */
public class SlowFastJourneyTest extends ClipJourney {
	/** Exports the whole 4 s clip with the given home button; returns the output's frames. */
	private int[][] export(int button, String folder) throws Exception {
		journey.pick(button, clip);
		journey.save().findViewById(R.id.btn_ok).performClick();
		String out = journey.export();
		// Strips everything up to CE_VideoEditor from the output's parent folder, so a file in
		// .../CE_VideoEditor/SlowFastMotion/SlowMotion leaves SlowFastMotion/SlowMotion.
		assertEquals(folder, new File(out).getParent().replaceFirst(".*/CE_VideoEditor/", ""));
		assertTrue(journey.result() instanceof ActivitySlowFastCreations);
		assertTrue(Journey.listed(journey.creations).contains(new File(out).getName()));
		int[][] frames = MediaHost.frames(out);
		assertEquals(40, frames.length);
		// The whole 4 s clip gives 40 frames; the first frame's first value must be under 30 and
		// the last frame's over 220.
		assertTrue(frames[0][0] < 30 && frames[39][0] > 220);
		return frames;
	}

	@Test
	public void slowMotionPlaysTheRangeAtHalfSpeedWithItsSound() throws Exception {
		export(R.id.btnSlowMotion, "SlowFastMotion/SlowMotion");
		double[] lengths = Journey.lengths(journey.output);
		// Half speed turns the 4 s range into 8 s; the second length must match the first within
		// 0.2 s, so the sound is stretched with the picture.
		assertEquals(8, lengths[0], 0.4);
		assertEquals(lengths[0], lengths[1], 0.2);
	}

	@Test
	public void fastMotionPlaysTheRangeAtTwiceTheSpeed() throws Exception {
		export(R.id.btnFastMotion, "SlowFastMotion/FastMotion");
		// Twice the speed halves the 4 s range to 2 s.
		assertEquals(2, Journey.lengths(journey.output)[0], 0.2);
	}

	@Test
	public void cancelOnTheProgressScreenStopsTheExportAndDropsItsFile() throws Exception {
		journey.pick(R.id.btnSlowMotion, clip);
		journey.save().findViewById(R.id.btn_ok).performClick();
		Thread export = journey.exportInBackground();
		// Polls every 5 ms until progressVal reaches 1 or the export thread ends, so Cancel is
		// pressed while an output is being written.
		while (AppFlags.progressVal < 1 && export.isAlive())
			Thread.sleep(5);
		String out = AppFlags.strname;
		assertTrue(new File(out).exists());
		journey.progress.findViewById(R.id.nbtnCancel).performClick();
		assertTrue(journey.progress.isFinishing());
		export.join(60000);
		assertFalse(export.isAlive());
		assertFalse(new File(out).exists());
		// Passes only when the creations screen opens and does not list the cancelled file.
		assertFalse(journey.creations(R.id.btnMySlowFastCreation) == null
				|| Journey.listed(journey.creations).contains(new File(out).getName()));
	}
}
