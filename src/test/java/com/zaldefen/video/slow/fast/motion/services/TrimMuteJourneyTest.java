package com.zaldefen.video.slow.fast.motion.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.mycreations.trimmute.ActivityTrimMuteCreations;

import org.junit.Test;

import java.io.File;

/** Trim and mute, home to creations screen: the range 1 s to 3 s of a 4 s clip at 10 fps. */
public class TrimMuteJourneyTest extends ClipJourney {
	/** Picks the clip with the home button, keeps 1 s to 3 s, saves (no dialog) and exports; returns the sound's length. */
	private double export(int button, String folder) throws Exception {
		journey.pick(button, clip);
		journey.range(0.25, 0.75);
		assertNull(journey.save());
		String out = journey.export();
		Outputs.assertFrames(out, folder, clip, 10, 30, true);
		assertTrue(journey.result() instanceof ActivityTrimMuteCreations);
		assertTrue(Journey.listed(journey.creations).contains(new File(out).getName()));
		return Journey.lengths(out)[1];
	}

	@Test
	public void trimKeepsTheRangeWithItsSound() throws Exception {
		assertEquals(2.1, export(R.id.btnTrim, "MyTrimVideo"), 0.1);
	}

	@Test
	public void muteKeepsTheRangeWithoutSound() throws Exception {
		assertEquals(-1, export(R.id.btnMute, "MyMuteVideo"), 0);
	}
}
