/*
 * Runs reverse and add-audio on the inherited 4 s, 10 fps clip from the home screen to the
 * creations listing. Output frames are checked with Outputs, and sound with Journey.lengths or
 * per-second levels. song() writes an MP3 whose loudness rises each second, so the level of each
 * output second shows which part of the song was used. Two tests push the services to edge inputs,
 * a music start at the track's end and a file with no picture, and only require that they finish.
 */
package com.zaldefen.video.slow.fast.motion.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ShortBuffer;

/** Reverse and add audio, home to creations screen, on a 4 s clip at 10 fps. */
public class ReverseAddAudioJourneyTest extends ClipJourney {
	/**
	 * Shared ending: the result screen is the reverse/add-audio creations screen and the output's
	 * name is listed there.
	 */
	private void result(String out) throws Exception {
		assertTrue(journey.result() instanceof ActivityReverseAddAudioCreations);
		assertTrue(Journey.listed(journey.creations).contains(new File(out).getName()));
	}

	@Test
	public void reverseShowsTheRangeBackwardsWithItsSound() throws Exception {
		journey.pick(R.id.btnReverse, clip);
		// A quarter to three quarters of 40 frames is frames 10 to 30, expected backwards: 21
		// frames, or 2.1 s at 10 fps, which the sound must match within 0.1 s.
		journey.range(0.25, 0.75);
		journey.save().findViewById(R.id.btn_ok).performClick();
		String out = journey.export();
		Outputs.assertFrames(out, "MyReverseVideo", clip, 30, 10, true);
		assertEquals(2.1, Journey.lengths(out)[1], 0.1);
		result(out);
	}

	@Test
	public void addAudioGivesTheChosenMusicFromTheChosenStart() throws Exception {
		String song = song("Music/song.mp3", 8);
		MediaHost.register(song);
		journey.pick(R.id.btnAddAudio, clip);
		// Saving brings up the sound dialog; the custom choice lets a song be picked, here
		// starting at 2000 ms.
		Dialog sound = journey.save();
		sound.findViewById(R.id.radio_custom).performClick();
		journey.music(song, 2000);
		sound.findViewById(R.id.btn_ok).performClick();
		String out = journey.export();
		Outputs.assertFrames(out, "AudioVideoMix", clip, 0, 39, true);
		// The song's seconds 2 to 5, louder by 1000 each second; the clip's own tone is at 8000.
		int[] levels = Outputs.levels(out);
		// The clip lasts 4 s and the partial last second is dropped, so there are four levels.
		assertEquals(4, levels.length);
		// Output second s is song second s + 2, whose amplitude is 1000 × (s + 3): 3000 for s = 0
		// up to 6000 for s = 3. The 400 tolerance allows for MP3 encoding.
		for (int s = 0; s < 4; s++)
			assertEquals("second " + s, 3000 + 1000 * s, levels[s], 400);
		result(out);
	}

	@Test
	public void addAudioWithTheMusicStartAtTheTrackEndEnds() throws Exception {
		String song = MediaHost.audio("Music/song.mp3", 6);
		MediaHost.register(song);
		journey.pick(R.id.btnAddAudio, clip);
		Dialog sound = journey.save();
		sound.findViewById(R.id.radio_custom).performClick();
		journey.music(song, Integer.MAX_VALUE); // the seek bar's end
		sound.findViewById(R.id.btn_ok).performClick();
		// Exports on another thread so a hang fails after 60 s instead of blocking the run.
		Thread export = journey.exportInBackground();
		export.join(60000);
		assertFalse(export.isAlive());
		// The output path comes from AppFlags.strname; the picture must still be all 40 frames in
		// order.
		Outputs.assertFrames(AppFlags.strname, "AudioVideoMix", clip, 0, 39, true);
	}

	/** An MP3 of SECONDS whose 440 Hz tone is 1000 loud in its first second, 2000 in its second, ... */
	static String song(String name, int seconds) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		// One audio channel and no picture; each pass of the loop records exactly one second of
		// 44100 samples.
		FFmpegFrameRecorder r = new FFmpegFrameRecorder(file, 1);
		r.setFormat("mp3");
		r.setSampleRate(44100);
		r.start();
		short[] s = new short[44100];
		for (int k = 0; k < seconds; k++) {
			// Amplitude is 1000 × (k + 1) for second k, at most 8000 for an 8 s song, within a
			// short's range.
			for (int i = 0; i < s.length; i++)
				s[i] = (short) (1000 * (k + 1) * Math.sin(2 * Math.PI * 440 * i / 44100));
			r.recordSamples(ShortBuffer.wrap(s));
		}
		r.stop();
		r.release();
		return file.getAbsolutePath();
	}

	@Test
	public void reverseOfAVideoWithoutPicturesEndsAndStopsItsGrabber() throws Exception {
		// An audio-only file is passed as the video, reversing 1 s to 3 s.
		String sound = MediaHost.audio("DCIM/Camera/sound.m4a", 4);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceVideoReverse.class)
				.putExtra("videoUri", sound).putExtra("min", 1000L).putExtra("max", 3000L);
		ServiceVideoReverse service = (ServiceVideoReverse) ServiceRun.run(intent);
		// The grabber thread must stop within 10 s even though there is no picture to read.
		service.grabberThread.join(10000);
		assertFalse(service.grabberThread.isAlive());
	}
}
