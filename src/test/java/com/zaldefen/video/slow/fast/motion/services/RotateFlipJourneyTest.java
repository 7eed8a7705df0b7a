/*
 * Runs rotate and flip on the inherited 160x120, 40-frame clip from the home screen to the
 * creations listing. It checks output size, frame count and where the red corner lands in every
 * frame. choose() picks the clip and clicks through the editor's option dialog, and export()
 * finishes the job and returns width, height and the corner value. The flip tests also cover sound
 * kept after a cancelled music pick and after a reopened dialog that has gone back to the
 * original. Two tests start services directly with a file that has no picture or a music start
 * past the song's end.
 */
package com.zaldefen.video.slow.fast.motion.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.mycreations.rotateflip.ActivityRotateFlipCreations;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Rotate and flip from the home screen to the creations screen; the flip's sound when the sound
 * dialog's choice went back to the original.
 */
public class RotateFlipJourneyTest extends ClipJourney {
	/** Picks the clip with the home button and clicks the given views in the editor's option dialog. */
	private void choose(int button, int... ids) throws Exception {
		// Picking opens the editor, whose add-audio button shows this tool's option dialog.
		journey.pick(button, clip);
		journey.editor.findViewById(R.id.btnAddAudio).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int id : ids)
			dialog.findViewById(id).performClick();
	}

	/** Exports, checks folder and listing; returns {width, height, red corner of every frame or -2}. */
	private int[] export(String folder) throws Exception {
		String out = journey.export();
		assertEquals(folder, new File(out).getParentFile().getName());
		assertTrue(journey.result() instanceof ActivityRotateFlipCreations);
		assertTrue(Journey.listed(journey.creations).contains(new File(out).getName()));
		// Starts at -2 for no frame seen and takes the first frame's corner. It becomes -3 as soon
		// as one frame differs, and once -3 it stays -3.
		int corner = -2;
		int[][] frames = MediaHost.frames(out);
		// 40 frames is the whole clip at 10 fps.
		assertEquals(40, frames.length);
		for (int[] f : frames)
			corner = corner == -2 || corner == f[1] ? f[1] : -3;
		FFmpegFrameGrabber g = new FFmpegFrameGrabber(out);
		g.start();
		int[] shape = { g.getImageWidth(), g.getImageHeight(), corner };
		g.stop();
		g.release();
		return shape;
	}

	@Test
	public void rotate90And270SwapWidthAndHeightAndTurnThePicture() throws Exception {
		// Each pair is a rotation option and the corner value expected in every output frame.
		int[][] choices = { { R.id.rotate90, 1 }, { R.id.rotate270, 2 } };
		for (int[] choice : choices) {
			// Both rotations run in one test, each a full pick, save and export from the start.
			choose(R.id.btnRotate, choice[0], R.id.rotate_done);
			journey.save().findViewById(R.id.btn_ok).performClick();
			int[] shape = export("MyRotateVideo");
			// A quarter turn swaps 160x120 to 120x160.
			assertEquals(120, shape[0]);
			assertEquals(160, shape[1]);
			assertEquals(choice[1], shape[2]);
		}
	}

	@Test
	public void flipHorizontalMirrorsThePictureAndKeepsItsSound() throws Exception {
		// The flip dialog's rotation90 option, then its done button.
		choose(R.id.btnFlip, R.id.rotation90, R.id.rotation_done);
		journey.save().findViewById(R.id.btn_ok).performClick();
		int[] shape = export("MyFlipVideo");
		assertEquals(160, shape[0]);
		// Width stays 160 and the red block moves to corner value 1; the sound still lasts about 4
		// s.
		assertEquals(1, shape[2]);
		assertEquals(4, Journey.lengths(journey.output)[1], 0.2);
	}

	@Test
	public void flipKeepsTheSoundAfterACancelledMusicPick() throws Exception {
		journey.pick(R.id.btnFlip, clip);
		Dialog sound = journey.save();
		sound.findViewById(R.id.radio_custom).performClick();
		// A music pick that returns no song; the clip's own 4 s sound must survive.
		journey.music(null, 0);
		sound.findViewById(R.id.btn_ok).performClick();
		assertEquals(4, Journey.lengths(journey.export())[1], 0.2);
	}

	@Test
	public void flipKeepsTheSoundWhenTheReopenedDialogShowsOriginal() throws Exception {
		String song = MediaHost.audio("Music/song.mp3", 6);
		MediaHost.register(song);
		journey.pick(R.id.btnFlip, clip);
		Dialog sound = journey.save();
		sound.findViewById(R.id.radio_custom).performClick();
		journey.music(song, 1000);
		// Cancelling after a song was chosen must reset the choice: the reopened dialog shows the
		// original checked, and the export keeps the clip's 4 s sound.
		sound.cancel();
		sound = journey.save();
		assertTrue(((android.widget.RadioButton) sound.findViewById(R.id.radio_original)).isChecked());
		sound.findViewById(R.id.btn_ok).performClick();
		assertEquals(4, Journey.lengths(journey.export())[1], 0.2);
	}

	/** A file with sound but no picture, given as the video: the export ends (within a minute). */
	@Test
	public void flipOfAFileWithNoVideoFrameEnds() throws Exception {
		// Only max 4000 and the isOrignalSound flag are given, with no min; the test passes once
		// ServiceRun.run returns.
		ServiceRun.run(new Intent(RuntimeEnvironment.getApplication(), ServiceVideoFlip.class)
				.putExtra("videoUri", MediaHost.audio("DCIM/Camera/sound.mp4", 4)).putExtra("max", 4000L)
				.putExtra("isOrignalSound", true));
	}

	@Test
	public void rotateEndsWhenTheMusicStartsPastTheSongsEnd() throws Exception {
		// A 2 s song with the music starting at 3000 ms, past its end; the test passes once
		// ServiceRun.run returns.
		String song = MediaHost.audio("Music/song.mp3", 2);
		ServiceRun.run(new Intent(RuntimeEnvironment.getApplication(), ServiceVideoRotate.class)
				.putExtra("videoUri", clip).putExtra("audioUri", song).putExtra("musicPosition", 3000)
				.putExtra("min", 0L).putExtra("max", 4000L));
	}
}
