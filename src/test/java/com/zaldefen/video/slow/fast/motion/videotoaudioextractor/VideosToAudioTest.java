package com.zaldefen.video.slow.fast.motion.videotoaudioextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

	/** Opens the trimmer the list has just started, SAVE's it with the range FROM-TO, and hands its result to the list. */
	private void trim(ActivitySelectedVideoList list, String clip, double from, double to) throws Exception {
		j.editor = Journey.screen(list, clip);
		j.range(from, to);
		j.save();
		shadowOf(list).receiveResult(j.editor.getIntent(), shadowOf(j.editor).getResultCode(), null);
		Journey.idle();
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
		assertEquals(0, lengths[0], 0);
		assertEquals(ranges / 1000.0, lengths[1], 0.3);
	}

	@Test
	public void aSecondExportCountsItsProgressAgainstItsOwnLength() throws Exception {
		String a = MediaHost.clip("DCIM/Camera/a.mp4");
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails("1", a, 0, 2000, true));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceAudioProcessingMerge.class);
		for (int run = 0; run < 2; run++) {
			Robolectric.buildIntentService(ServiceAudioProcessingMerge.class, intent).create().handleIntent();
			// The progress shown is the time done over this total.
			assertEquals(2000000L, (long) ReflectionHelpers.getStaticField(ServiceAudioProcessingMerge.class, "totalVideoTime"));
		}
	}
}
