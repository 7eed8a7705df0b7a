package com.zaldefen.video.slow.fast.motion.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldefen.video.slow.fast.motion.host.MediaHost;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/** Checks on an export's output file, read back with JavaCV, for the single-video tool tests. */
final class Outputs {
	private Outputs() {
	}

	/**
	 * OUT lies in CE_VideoEditor/FOLDER and shows CLIP's frames FROM to TO, one each, in that order: as
	 * many frames, greys moving the same way, the first and last within a frame's step of CLIP's (a new
	 * encoding shifts a grey by a few levels); if RED_TOP_LEFT, each with the red block top-left.
	 */
	static void assertFrames(String out, String folder, String clip, int from, int to, boolean redTopLeft)
			throws Exception {
		assertEquals("CE_VideoEditor/" + folder, new File(out).getParentFile().getParentFile().getName() + "/"
				+ new File(out).getParentFile().getName());
		int[][] source = MediaHost.frames(clip), frames = MediaHost.frames(out);
		assertEquals(Math.abs(to - from) + 1, frames.length);
		for (int i = 0; i < frames.length; i++) {
			if (redTopLeft)
				assertEquals("frame " + i, 0, frames[i][1]);
			if (i > 0)
				assertTrue("frame " + i, (frames[i][0] - frames[i - 1][0]) * (to - from) > 0);
		}
		assertEquals(source[from][0], frames[0][0], 6);
		assertEquals(source[to][0], frames[frames.length - 1][0], 6);
	}

	/** The picture size of the video at PATH, "WxH". */
	static String size(String path) throws Exception {
		FFmpegFrameGrabber g = new FFmpegFrameGrabber(path);
		g.start();
		String size = g.getImageWidth() + "x" + g.getImageHeight();
		g.stop();
		g.release();
		return size;
	}

	/** The first frame's pixel at (X, Y) as 0xRRGGBB. */
	static int pixel(String path, int x, int y) throws Exception {
		FFmpegFrameGrabber g = new FFmpegFrameGrabber(path);
		g.start();
		Frame f = g.grabImage();
		ByteBuffer b = (ByteBuffer) f.image[0];
		int p = y * f.imageStride + x * f.imageChannels;
		int rgb = (b.get(p + 2) & 255) << 16 | (b.get(p + 1) & 255) << 8 | (b.get(p) & 255);
		g.stop();
		g.release();
		return rgb;
	}

	/** Whether an 0xRRGGBB pixel is the clip's red (and not one of its greys). */
	static boolean red(int rgb) {
		return (rgb >> 16 & 255) - ((rgb >> 8 & 255) + (rgb & 255)) / 2 > 60;
	}

	/**
	 * The sound's level in each whole second of PATH (the last, partial one dropped): its peak over the
	 * second's middle half, away from the encoder's edges.
	 */
	static int[] levels(String path) throws Exception {
		FFmpegFrameGrabber g = new FFmpegFrameGrabber(path);
		g.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
		g.start();
		int rate = g.getSampleRate(), channels = g.getAudioChannels();
		int[] levels = new int[(int) (g.getLengthInTime() / 1000000) + 1];
		long n = 0;
		for (Frame f; (f = g.grabSamples()) != null;) {
			ShortBuffer s = (ShortBuffer) f.samples[0];
			for (int k = 0; k < s.limit(); k += channels, n++)
				if (n / rate < levels.length && Math.abs(n % rate - rate / 2) < rate / 4)
					levels[(int) (n / rate)] = Math.max(levels[(int) (n / rate)], Math.abs(s.get(k)));
		}
		g.stop();
		g.release();
		return Arrays.copyOf(levels, (int) (n / rate));
	}
}
