/*
 * Drives the merge feature through its screens and its service, with clips and songs made on disk
 * by MediaHost, and checks the exported file by decoding it. AppFlags.VIDEO_DETAILS_LIST, a static
 * list of clip segments, is the state the screens write and ServiceVideoMerge reads; setUp and
 * tearDown clear it so tests stay independent, and some tests fill it directly instead of going
 * through the trimmer. trimmer(), save() and tapRow() work on the list field, so a test must set
 * it through j.pick first; players collects each MediaPlayer made, for trimmer().
 */
package com.zaldefen.video.slow.fast.motion.mergevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.host.ShadowMediaScanner;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Merge videos (activityType 15): home → gallery → clip list with its trimmer → sound dialog → service → creations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MergeVideosTest {
	/**
	 * The listener set in setUp appends every player Robolectric creates; trimmer() clears it
	 * first, so index 0 is the first player the opened screen makes.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private Journey j;
	private ActivitySelectedVideoListMerge list;

	@Before
	public void setUp() {
		j = Journey.home();
		AppFlags.VIDEO_DETAILS_LIST.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() throws Exception {
		j.end();
		AppFlags.VIDEO_DETAILS_LIST.clear();
	}

	/**
	 * Opens the trimmer the list has just started. The trimmer sets its length player's listener after
	 * prepare(), where the host (unlike a device, which posts it) has already called it: fire it here.
	 * Journey's range(), save() and music() act on j.editor: the trimmer while it is open, else the list.
	 */
	private ActivityTrimmerMerge trimmer(String clip) throws Exception {
		players.clear();
		ActivityTrimmerMerge trimmer = Journey.screen(list, clip);
		shadowOf(players.get(0)).invokePreparedListener();
		Journey.idle();
		return (ActivityTrimmerMerge) (j.editor = trimmer);
	}

	/** The trimmer's Save, and its result back to the list, which is again the screen MainActivity waits on. */
	private void save(ActivityTrimmerMerge trimmer) {
		j.save();
		// The trimmer's own intent and result code are handed to the list as the answer to its
		// request, since the host does not return results on its own.
		shadowOf(list).receiveResult(trimmer.getIntent(), shadowOf(trimmer).getResultCode(), null);
		Journey.idle();
		// Must follow receiveResult: from here range(), save() and music() go to the list again.
		j.editor = list;
	}

	private void tapRow(int position, int id) {
		ListView rows = list.findViewById(R.id.PhoneAudioList);
		// Asks the adapter for a new view for the row (no convertView) rather than finding a
		// laid-out child, then clicks the control with the given id inside it.
		rows.getAdapter().getView(position, null, rows).findViewById(id).performClick();
	}

	private static long rangesMs() {
		long sum = 0;
		// Sums end minus start of each segment in milliseconds; segments 1000–4000 and 750–2250
		// give 3000 + 1500 = 4500.
		for (VideoSegmentsDetailsMerge s : AppFlags.VIDEO_DETAILS_LIST)
			sum += s.getEndTime() - s.getStartTime();
		return sum;
	}

	/** "width,height,RGB" of a video's first picture, RGB at the top middle (rounded to 0 or 255 per channel). */
	private static String bandOfFirstPicture(String path) throws Exception {
		FFmpegFrameGrabber g = new FFmpegFrameGrabber(path);
		g.start();
		Frame f = g.grabImage();
		ByteBuffer b = (ByteBuffer) f.image[0];
		// Byte offset of the pixel at row 20, half-way across: 20 times the stride, plus half the
		// width times bytes per pixel; a 540-wide, 3-byte frame with stride 1620 gives 32400 + 810
		// = 33210.
		int p = 20 * f.imageStride + f.imageWidth / 2 * f.imageChannels, rgb = 0;
		for (int c = 2; c >= 0; c--)
			rgb = rgb << 8 | ((b.get(p + c) & 255) > 127 ? 255 : 0);
		String out = f.imageWidth + "," + f.imageHeight + "," + rgb;
		g.stop();
		g.release();
		return out;
	}

	private static String notice() {
		NotificationManager m = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// String.valueOf turns a notification without text into the string null, so the equality
		// check fails instead of throwing.
		return String.valueOf(shadowOf(m).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Runs the merge service on its own thread for AppFlags.VIDEO_DETAILS_LIST; false if it has not ended in 2 minutes. */
	private static boolean merged(String music) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceVideoMerge.class).putExtra("audioUri", music);
		// create() runs only onCreate; onHandleIntent is protected, so it is called by reflection
		// on a thread of its own, off the main looper, instead of through onStartCommand.
		ServiceVideoMerge service = Robolectric.buildIntentService(ServiceVideoMerge.class, intent).create().get();
		Thread t = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
		t.start();
		t.join(120000);
		// join returns when the work ends or after 120000 ms; isAlive tells the two apart, so true
		// means the service finished, not that it succeeded.
		return !t.isAlive();
	}

	@Test
	public void clipsAndMusicBecomeOneSquareVideoInTheVideosTab() throws Exception {
		String a = MediaHost.clip("DCIM/Camera/a.mp4");
		String b = MediaHost.clip("DCIM/Camera/b.mp4", 160, 120, 4, 10, false);
		String c = MediaHost.clip("DCIM/Camera/c.mp4");
		String song = MediaHost.audio("Music/song.mp3", 3);
		for (String path : new String[] { a, b, c, song })
			MediaHost.register(path);

		// Clip a: fit on green, from a quarter in; b and c whole (crop sides).
		list = j.pick(R.id.btnMergeVideo, a);
		ActivityTrimmerMerge trimmer = trimmer(a);
		trimmer.findViewById(R.id.btnViewSquareFit).performClick();
		trimmer.findViewById(R.id.btnViewColor).performClick();
		trimmer.findViewById(R.id.ci8).performClick();
		j.range(0.25, 1);
		save(trimmer);
		for (String clip : new String[] { b, c }) {
			// Each pass adds one clip: Add more leads to the gallery, the picked clip opens its
			// trimmer, and save brings the list back with one more row.
			list.findViewById(R.id.btnAddMore).performClick();
			j.gallery(list, clip);
			save(trimmer(clip));
		}
		// Edit b: stretched, its middle half; delete c.
		tapRow(1, R.id.imgEdit);
		trimmer = trimmer(b);
		trimmer.findViewById(R.id.btnViewSquareStretch).performClick();
		j.range(0.25, 0.75);
		save(trimmer);
		tapRow(2, R.id.imgDelete);
		// Delete asks first; confirming and then idling lets the list redraw without c.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Journey.idle();

		ListView rows = list.findViewById(R.id.PhoneAudioList);
		assertEquals(2, rows.getCount());
		assertEquals("Fit", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.videoSqType)).getText());
		assertEquals("Stretch", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.videoSqType)).getText());
		// Index 1 is b once c is gone; a start well above zero shows its new range was kept.
		assertTrue(AppFlags.VIDEO_DETAILS_LIST.get(1).getStartTime() > 700);

		// Finish with music.
		list.findViewById(R.id.btnfinish).performClick();
		Dialog sound = ShadowDialog.getLatestDialog();
		sound.findViewById(R.id.radio_custom).performClick();
		j.music(song, 0);
		sound.findViewById(R.id.btn_ok).performClick();
		// The export runs on the returned thread while this one polls the static flag below.
		Thread service = j.exportInBackground();
		// The progress screen shows "Result" once this flag drops: the video must be whole by then.
		while (AppFlags.isVideoConversionProgress)
			Thread.sleep(1);
		// Read before join, while only the flag says the export is over, as the progress screen
		// would see it; both values are in seconds.
		double[] lengths = Journey.lengths(AppFlags.strname);
		service.join();
		Activity creations = j.result();

		assertTrue(Journey.listed(creations).contains(new File(AppFlags.strname).getName()));
		// 540x540, clip a's first picture on a green band; as long as the ranges, with the music throughout.
		assertEquals(540 + "," + 540 + "," + 0x00ff00, bandOfFirstPicture(AppFlags.strname));
		// Example: ranges of 3000 and 1500 ms give 4.5 s, met by anything within 0.3 s.
		assertEquals(rangesMs() / 1000.0, lengths[0], 0.3);
		assertEquals(rangesMs() / 1000.0, lengths[1], 0.3);
	}

	@Test
	public void withoutMusicEachClipGivesItsSoundOrSilenceForItsRange() throws Exception {
		String quiet = MediaHost.clip("DCIM/Camera/quiet.mp4", 160, 120, 4, 10, false);
		String talk = MediaHost.clip("DCIM/Camera/talk.mp4");
		MediaHost.register(quiet);
		MediaHost.register(talk);
		list = j.pick(R.id.btnMergeVideo, quiet);
		// A clip without sound first (the recorder takes its channels from it), and one with a later start.
		AppFlags.VIDEO_DETAILS_LIST.add(new VideoSegmentsDetailsMerge("1", quiet, 0, 2000, 1, "#000000", false, R.id.ci3));
		AppFlags.VIDEO_DETAILS_LIST.add(new VideoSegmentsDetailsMerge("2", talk, 0, 3000, 1, "#000000", true, R.id.ci3));
		AppFlags.VIDEO_DETAILS_LIST.add(new VideoSegmentsDetailsMerge("3", quiet, 1000, 3000, 1, "#000000", false, R.id.ci3));
		list.findViewById(R.id.btnfinish).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

		double[] lengths = Journey.lengths(j.export());
		assertEquals(7.0, lengths[0], 0.3);
		assertEquals(7.0, lengths[1], 0.3);
		assertEquals("Export Successful", notice());
	}

	@Test
	public void aClipWithoutPicturesOrOneThatCannotBeReadLeavesTheOthersMerged() throws Exception {
		String sound = MediaHost.audio("DCIM/Camera/sound.mp4", 4);
		String talk = MediaHost.clip("DCIM/Camera/talk.mp4");
		String broken = talk.replace("talk", "broken");
		// Text bytes under a video name give a file that cannot be decoded.
		Files.write(new File(broken).toPath(), "no video".getBytes());
		AppFlags.VIDEO_DETAILS_LIST.add(new VideoSegmentsDetailsMerge("1", sound, 0, 2000, 1, "#000000", true, R.id.ci3));
		AppFlags.VIDEO_DETAILS_LIST.add(new VideoSegmentsDetailsMerge("2", talk, 0, 2000, 1, "#000000", true, R.id.ci3));
		AppFlags.VIDEO_DETAILS_LIST.add(new VideoSegmentsDetailsMerge("3", broken, 0, 2000, 1, "#000000", true, R.id.ci3));
		assertTrue(merged(null));
		// 2.0 s matches talk's 0–2000 ms range alone.
		assertEquals(2.0, Journey.lengths(AppFlags.strname)[0], 0.3);
	}

	@Test
	public void anExportThatCannotWriteItsFileOrOpenItsFirstClipEndsCancelled() throws Exception {
		String quiet = MediaHost.clip("DCIM/Camera/quiet.mp4", 160, 120, 4, 10, false);
		String song = MediaHost.audio("Music/song.mp3", 3);
		// A file where the output folder must go; with music.
		File folder = new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor/MyMergeVideo");
		folder.getParentFile().mkdirs();
		// A plain file where the output folder goes keeps the folder from being made; true
		// confirms nothing was there before.
		assertTrue(folder.createNewFile());
		AppFlags.VIDEO_DETAILS_LIST.add(new VideoSegmentsDetailsMerge("1", quiet, 0, 2000, 1, "#000000", false, R.id.ci3));
		// true only says the service ended in time; the notice text shows how it ended.
		assertTrue(merged(song));
		assertEquals("Exporting video Cancel", notice());

		assertTrue(folder.delete());
		// The folder is free again; the new first entry names a file that does not exist, ahead of
		// the quiet clip still in the list.
		AppFlags.VIDEO_DETAILS_LIST.add(0, new VideoSegmentsDetailsMerge("0", quiet + ".gone", 0, 2000, 1, "#000000", false, R.id.ci3));
		assertTrue(merged(null));
		assertEquals("Exporting video Cancel", notice());
	}

	@Test
	public void trimmerOfAClipThatCannotBeReadSaysSoAndKeepsTheScreenOnOnlyWhileShown() throws Exception {
		String gone = Environment.getExternalStorageDirectory() + "/DCIM/Camera/gone.mp4";
		// Setting this path as a player's data source now throws, as an unreadable file would.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("cannot read"));
		ActivityController<ActivityTrimmerMerge> screen = Robolectric.buildActivity(ActivityTrimmerMerge.class,
				new Intent().putExtra("videouripath", gone)).setup();
		Journey.idle();
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Video have some problem retry", ShadowToast.getTextOfLatestToast());

		// The newest wake lock is taken as the trimmer's; pause must release it and resume take it
		// again.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		screen.pause();
		assertTrue(!lock.isHeld());
		screen.resume();
		assertTrue(lock.isHeld());
	}

	@Test
	public void reopenedSoundDialogGivesTheOriginalSoundItShows() throws Exception {
		String a = MediaHost.clip("DCIM/Camera/a.mp4");
		MediaHost.register(a);
		list = j.pick(R.id.btnMergeVideo, a);
		AppFlags.VIDEO_DETAILS_LIST.add(new VideoSegmentsDetailsMerge("1", a, 0, 2000, 1, "#000000", true, R.id.ci3));
		AppFlags.VIDEO_DETAILS_LIST.add(new VideoSegmentsDetailsMerge("2", a, 2000, 4000, 1, "#000000", true, R.id.ci3));
		list.findViewById(R.id.btnfinish).performClick();
		Dialog sound = ShadowDialog.getLatestDialog();
		sound.findViewById(R.id.radio_custom).performClick();
		Intent songs = shadowOf(list).getNextStartedActivityForResult().intent;
		shadowOf(list).receiveResult(songs, Activity.RESULT_OK, new Intent().putExtra("path", "/sdcard/Music/song.mp3"));
		// Cancelling without OK leaves the song unchosen, so the reopened dialog must fall back to
		// the original sound.
		sound.cancel();

		list.findViewById(R.id.btnfinish).performClick();
		sound = ShadowDialog.getLatestDialog();
		assertTrue(((RadioButton) sound.findViewById(R.id.radio_original)).isChecked());
		sound.findViewById(R.id.btn_ok).performClick();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The started service gets no audio Uri and the isOrignalSound flag, matching the radio
		// the dialog showed.
		assertEquals(null, service.getStringExtra("audioUri"));
		assertTrue(service.getBooleanExtra("isOrignalSound", false));
	}
}
