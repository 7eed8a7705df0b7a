/*
 * Runs the videos-to-audio flow end to end through Journey. It goes from the home button through
 * the gallery and the clip list with its trimmer to ServiceAudioProcessingMerge and the creations
 * screen, then checks the output file, its lengths and the result notification. The other tests
 * fill the static AppFlags.VIDEO_DETAILS_LIST_AUDIO list directly and run the service
 * synchronously. They read its progress fields by reflection. The list is cleared before and after
 * each test, and Journey.home() in setUp is paired with end() in tearDown.
 */
package com.zaldefen.video.slow.fast.motion.videotoaudioextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.host.ShadowMediaScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Videos to audio (activityType 16): home → gallery → clip list with its trimmer → service → creations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class VideosToAudioTest {
	private Journey j;

	@Before
	public void setUp() {
		j = Journey.home();
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.clear();
	}

	@After
	public void tearDown() throws Exception {
		j.end();
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.clear();
	}

	/** The text of the export's result notification. */
	static String notice() {
		NotificationManager m = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The export posts its result as notification id 1; its EXTRA_TEXT is read through
		// String.valueOf, so a missing text gives "null".
		return String.valueOf(shadowOf(m).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static ServiceAudioProcessingMerge run() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceAudioProcessingMerge.class);
		// handleIntent runs the service's work on the test thread, so the export has ended when
		// this returns.
		return Robolectric.buildIntentService(ServiceAudioProcessingMerge.class, intent).create().handleIntent().get();
	}

	/** Opens the trimmer the list has just started, SAVE's it with the range FROM-TO, and hands its result to the list. */
	private void trim(ActivitySelectedVideoList list, String clip, double from, double to) throws Exception {
		j.editor = Journey.screen(list, clip);
		j.range(from, to);
		j.save();
		// Passes the trimmer's intent and result code back to the list as its activity result, as
		// the system does when the trimmer finishes.
		shadowOf(list).receiveResult(j.editor.getIntent(), shadowOf(j.editor).getResultCode(), null);
		Journey.idle();
		// Points the journey back at the list so later steps act on it.
		j.editor = list;
	}

	@Test
	public void soundOfTheClipsBecomesOneAudioFileInTheAudioTab() throws Exception {
		String a = MediaHost.clip("DCIM/Camera/a.mp4");
		String b = MediaHost.clip("DCIM/Camera/b.mp4");
		MediaHost.register(a);
		MediaHost.register(b);

		ActivitySelectedVideoList list = j.pick(R.id.btnMergeAudio, a);
		trim(list, a, 0.25, 1);
		list.findViewById(R.id.btnAddMore).performClick();
		j.gallery(list, b);
		trim(list, b, 0, 0.5);
		assertEquals(2, ((ListView) list.findViewById(R.id.PhoneAudioList)).getCount());
		long ranges = 0;
		for (VideoSegmentsDetails s : AppFlags.VIDEO_DETAILS_LIST_AUDIO)
			ranges += s.getEndTime() - s.getStartTime();

		list.findViewById(R.id.btnfinish).performClick();
		String output = j.export();
		Activity creations = j.result();

		assertTrue(output.contains("/CE_VideoEditor/MyMergeAudios/"));
		assertTrue(Journey.listed(creations).contains(new File(output).getName()));
		double[] lengths = Journey.lengths(output);
		// The first length must be 0 and the second must equal the summed ranges within 0.3 s.
		assertEquals(0, lengths[0], 0);
		assertEquals(ranges / 1000.0, lengths[1], 0.3);
		assertEquals("Export Successful", notice());
	}

	@Test
	public void aSecondExportCountsItsProgressAgainstItsOwnLength() throws Exception {
		String a = MediaHost.clip("DCIM/Camera/a.mp4");
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails("1", a, 0, 2000, true));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceAudioProcessingMerge.class);
		for (int run = 0; run < 2; run++) {
			// totalVideoTime is static, so the second run must set it afresh to 2000000, the 2000
			// ms segment times 1000, rather than 4000000 added onto the first run's.
			Robolectric.buildIntentService(ServiceAudioProcessingMerge.class, intent).create().handleIntent();
			// The progress shown is the time done over this total.
			assertEquals(2000000L, (long) ReflectionHelpers.getStaticField(ServiceAudioProcessingMerge.class, "totalVideoTime"));
		}
	}

	@Test
	public void progressCountsEachSegmentFromItsStart() throws Exception {
		String a = MediaHost.clip("DCIM/Camera/a.mp4");
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails("1", a, 1000, 3000, true));
		// Two 2 s segments, 1000 to 3000 and 500 to 2500; counting each from its own start ends
		// near 2 + 2 = 4 s, or 4000000 within 150000.
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails("2", a, 500, 2500, true));
		// The time done when the last segment ended: all of the 4 s.
		assertEquals(4000000, (long) ReflectionHelpers.getField(run(), "prevTimeStamp"), 150000);
	}

	@Test
	public void anExportThatCannotWriteItsFileOrReadASegmentIsNotReportedDone() throws Exception {
		String a = MediaHost.clip("DCIM/Camera/a.mp4");
		File folder = new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor/MyMergeAudios");
		folder.getParentFile().mkdirs();
		// A plain file where the MyMergeAudios folder belongs stops the output from being written.
		assertTrue(folder.createNewFile());
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails("1", a, 0, 2000, true));
		run();
		assertEquals("Exporting audio Cancel", notice());

		assertTrue(folder.delete());
		// The list now holds the first, readable segment and one whose file does not exist; this
		// export must also end as cancelled.
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails("2", a + ".gone", 0, 2000, true));
		run();
		assertEquals("Exporting audio Cancel", notice());
	}
}
