package com.zaldefen.video.slow.fast.motion.host;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/** What a test calls to set up Android's media host: the store, real clips, the retriever and player. */
public final class MediaHost {
	private static final String[] KINDS = { "video", "audio", "images" };
	private static final String[][] TYPES = { { "mp4", "video/mp4" }, { "3gp", "video/3gpp" },
			{ "mkv", "video/x-matroska" }, { "webm", "video/webm" }, { "avi", "video/avi" },
			{ "mov", "video/quicktime" }, { "mp3", "audio/mpeg" }, { "m4a", "audio/mp4" }, { "aac", "audio/aac" },
			{ "wav", "audio/x-wav" }, { "ogg", "audio/ogg" }, { "amr", "audio/amr" }, { "jpg", "image/jpeg" },
			{ "jpeg", "image/jpeg" }, { "png", "image/png" }, { "gif", "image/gif" }, { "webp", "image/webp" } };
	private static final int RATE = 44100;
	private static long lastTaken;

	private MediaHost() {
	}

	/** Registers {@link MediaStoreProvider} for authority "media"; call it in each test's @Before. */
	public static void install() {
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
	}

	/** A 160x120 clip of 4 s at 10 fps with sound, at NAME under external storage; returns its path. */
	public static String clip(String name) throws Exception {
		return clip(name, 160, 120, 4, 10, true);
	}

	/**
	 * Records an MPEG-4 video (container from the extension) at NAME under external storage. Frame i
	 * of n is grey 16 + 224 * i / (n - 1) (reads back within about 5) with a red block over its
	 * top-left quarter; the sound is a 440 Hz tone. Returns the absolute path.
	 */
	public static String clip(String name, int width, int height, double seconds, int fps, boolean sound)
			throws Exception {
		File file = file(name);
		FFmpegFrameRecorder r = new FFmpegFrameRecorder(file, width, height, sound ? 1 : 0);
		r.setFormat(format(file));
		r.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		r.setVideoQuality(2);
		r.setFrameRate(fps);
		r.setSampleRate(RATE);
		r.start();
		Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
		ByteBuffer b = (ByteBuffer) frame.image[0];
		int n = (int) Math.round(seconds * fps);
		for (int i = 0; i < n; i++) {
			byte grey = (byte) (16 + 224 * i / Math.max(1, n - 1));
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					boolean red = x < width / 4 && y < height / 4;
					int p = y * frame.imageStride + x * 3;
					b.put(p, red ? 0 : grey).put(p + 1, red ? 0 : grey).put(p + 2, red ? (byte) 255 : grey);
				}
			r.record(frame);
			if (sound)
				r.recordSamples(tone(RATE / fps, i * (RATE / fps)));
		}
		r.stop();
		r.release();
		return file.getAbsolutePath();
	}

	/** A 440 Hz tone of the given length at NAME under external storage (.mp3, .m4a, ...); returns its path. */
	public static String audio(String name, double seconds) throws Exception {
		File file = file(name);
		FFmpegFrameRecorder r = new FFmpegFrameRecorder(file, 1);
		r.setFormat(format(file));
		r.setSampleRate(RATE);
		r.start();
		for (int s = 0; s < seconds * RATE; s += RATE / 10)
			r.recordSamples(tone(RATE / 10, s));
		r.stop();
		r.release();
		return file.getAbsolutePath();
	}

	/** register(path, 0). */
	public static Uri register(String path) throws Exception {
		return register(path, 0);
	}

	/**
	 * Adds the file's store row (as the scanner does) and tells Robolectric's retriever and player of
	 * it: duration, and for video width, height, the given rotation, and the frame showing at each
	 * whole millisecond (getFrameAtTime(ms * 1000, any option); -1 gives the first). Returns the row's Uri.
	 */
	public static Uri register(String path, int rotation) throws Exception {
		FFmpegFrameGrabber g = open(path);
		long ms = g.getLengthInTime() / 1000;
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "" + ms);
		if (g.hasVideo()) {
			ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "" + g.getImageWidth());
			ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "" + g.getImageHeight());
			ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_ROTATION, "" + rotation);
			List<Long> times = new ArrayList<>();
			List<Bitmap> bitmaps = new ArrayList<>();
			for (Frame f; (f = g.grabImage()) != null;) {
				times.add(f.timestamp);
				bitmaps.add(Bitmap.createBitmap(argb(f), f.imageWidth, f.imageHeight, Bitmap.Config.ARGB_8888));
			}
			ShadowMediaMetadataRetriever.addFrame(path, -1, bitmaps.get(0));
			for (int t = 0, k = 0; t <= ms; t++) {
				while (k + 1 < times.size() && times.get(k + 1) <= t * 1000L)
					k++;
				ShadowMediaMetadataRetriever.addFrame(path, t * 1000L, bitmaps.get(k));
			}
		}
		g.stop();
		g.release();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
		return index(path, null);
	}

	/**
	 * What the scanner does for one path: drops its rows, then, if the file exists and its type (MIME,
	 * else from the extension) is video, audio or image, adds a row and returns its Uri.
	 */
	public static Uri index(String path, String mime) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		for (String kind : KINDS)
			cr.delete(Uri.parse("content://media/external/" + kind + "/media?deletedata=false"), "_data = ?", new String[] { path });
		File file = new File(path);
		for (String[] type : TYPES)
			if (mime == null && path.toLowerCase().endsWith("." + type[0]))
				mime = type[1];
		String kind = mime == null ? "" : mime.startsWith("video/") ? "video" : mime.startsWith("audio/") ? "audio"
				: mime.startsWith("image/") ? "images" : "";
		if (!file.isFile() || kind.isEmpty())
			return null;
		File dir = file.getParentFile();
		ContentValues v = new ContentValues();
		v.put("_data", path);
		v.put("_display_name", file.getName());
		v.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
		v.put("_size", file.length());
		v.put("mime_type", mime);
		v.put("date_added", System.currentTimeMillis() / 1000);
		v.put("date_modified", file.lastModified() / 1000);
		v.put("datetaken", taken());
		v.put("bucket_id", dir.getAbsolutePath().toLowerCase().hashCode());
		v.put("bucket_display_name", dir.getName());
		v.put("is_music", kind.equals("audio"));
		try {
			FFmpegFrameGrabber g = open(path);
			if (!kind.equals("images"))
				v.put("duration", g.getLengthInTime() / 1000);
			if (g.hasVideo()) {
				v.put("width", g.getImageWidth());
				v.put("height", g.getImageHeight());
			}
			g.stop();
			g.release();
		} catch (Exception unreadable) {
		}
		return cr.insert(Uri.parse("content://media/external/" + kind + "/media"), v);
	}

	/**
	 * Reads a video back: per frame {grey at the centre (0-255), corner of the red block: 0 top-left,
	 * 1 top-right, 2 bottom-left, 3 bottom-right, -1 none}.
	 */
	public static int[][] frames(String path) throws Exception {
		FFmpegFrameGrabber g = open(path);
		List<int[]> out = new ArrayList<>();
		for (Frame f; (f = g.grabImage()) != null;) {
			int w = f.imageWidth, h = f.imageHeight, corner = -1, best = 60;
			int[] px = argb(f);
			for (int c = 0; c < 4; c++) {
				int p = px[(c < 2 ? h / 8 : h - 1 - h / 8) * w + (c % 2 == 0 ? w / 8 : w - 1 - w / 8)];
				int red = ((p >> 16) & 255) - (((p >> 8) & 255) + (p & 255)) / 2;
				if (red > best) {
					best = red;
					corner = c;
				}
			}
			out.add(new int[] { px[h / 2 * w + w / 2] & 255, corner });
		}
		g.stop();
		g.release();
		return out.toArray(new int[0][]);
	}

	private static int[] argb(Frame f) {
		ByteBuffer b = (ByteBuffer) f.image[0];
		int w = f.imageWidth, h = f.imageHeight;
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int p = y * f.imageStride + x * f.imageChannels;
				px[y * w + x] = 0xff000000 | (b.get(p + 2) & 255) << 16 | (b.get(p + 1) & 255) << 8 | (b.get(p) & 255);
			}
		return px;
	}

	private static ShortBuffer tone(int count, int offset) {
		short[] s = new short[count];
		for (int k = 0; k < count; k++)
			s[k] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (offset + k) / RATE));
		return ShortBuffer.wrap(s);
	}

	private static FFmpegFrameGrabber open(String path) throws Exception {
		avutil.av_log_set_level(avutil.AV_LOG_ERROR);
		FFmpegFrameGrabber g = new FFmpegFrameGrabber(path);
		g.start();
		return g;
	}

	private static File file(String name) {
		avutil.av_log_set_level(avutil.AV_LOG_ERROR);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		return file;
	}

	private static String format(File file) {
		String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
		return ext.equals("m4a") ? "mp4" : ext;
	}

	/** Each row is newer than the one before, so "datetaken DESC" puts the last one first. */
	private static synchronized long taken() {
		return lastTaken = Math.max(System.currentTimeMillis(), lastTaken + 1);
	}
}
