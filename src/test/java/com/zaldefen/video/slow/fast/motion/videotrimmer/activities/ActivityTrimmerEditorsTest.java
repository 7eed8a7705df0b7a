/*
 * Robolectric tests that open each trimmer editor on a registered clip, pick its options, press
 * Save and check the service intent it starts. setUp resets the static flags and settings the
 * editors read, then has MediaHost create and register a clip. open builds the editor from an
 * intent, choose drives its options dialog and save presses Save. started then checks the extras
 * and the finished activity that every editor shares. tearDown waits for the editor's frame
 * thread, so no thread outlives its test.
 */
package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.audiogallery.ActivitySelectAudio;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoAddAudio;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoResize;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoReverse;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoRotate;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoSlowFast;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoSquare;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoTrimMute;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Each editor's Save: the service it starts, with its extras and their types, and the ending. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrimmerEditorsTest {
	/**
	 * The application whose started-service queue each test reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Path of the clip the editor opens; the frame-count test replaces it with other files.
	 */
	private String clip;
	/**
	 * The editor last opened by open; tearDown reads it to reach its frame thread.
	 */
	private ActivityTrimmerFlip activity;

	@Before
	public void setUp() throws Exception {
		// These statics would otherwise carry over from an earlier test, so each is put back to a
		// known start.
		AppFlags.isVideoConversionProgress = false;
		AppFlags.activityType = 0;
		AppFlags.strVidPath = "";
		// Clears the static Settings instance so the next use starts from nothing.
		ReflectionHelpers.setStaticField(Settings.class, "settings", null);
		// Fixes the frame sampling values at known settings before any editor opens.
		ActivityTrimmerFlip.FRAME_RATE_TIME = 3000000;
		ActivityTrimmerFlip.NUMBER_OF_SEC = 3;
		// Installs the media host first, so the clip it makes is readable by players and metadata
		// retrievers.
		MediaHost.install();
		clip = MediaHost.clip("DCIM/Camera/clip.mp4");
		MediaHost.register(clip);
	}

	@After
	public void tearDown() throws Exception {
		AppFlags.isVideoConversionProgress = false;
		// Waits up to a minute so the frame thread ends before the next test resets the flags it
		// writes.
		if (activity != null && activity.GetFrameTh != null)
			activity.GetFrameTh.join(60000);
	}

	/** Opens the editor as MainActivity does; its players prepare while it starts. */
	private void open(Class<? extends ActivityTrimmerFlip> editor, String vidType) {
		// The path extra is the only source the editor has for its clip.
		Intent intent = new Intent(app, editor).putExtra("videouripath", clip);
		if (vidType != null)
			intent.putExtra("vidType", vidType);
		// setup() takes the activity through create, start and resume, so its players prepare
		// here.
		activity = Robolectric.buildActivity(editor, intent).setup().get();
	}

	/** Opens the options dialog and clicks the given views in it, the last being its Done. */
	private void choose(int... ids) {
		// The audio button opens the options dialog; with no ids given, the dialog is only opened.
		activity.findViewById(R.id.btnAddAudio).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int id : ids)
			dialog.findViewById(id).performClick();
	}

	private String option() {
		return ((TextView) activity.findViewById(R.id.txtAudioName)).getText().toString();
	}

	/** Save, then OK in the sound dialog if one opens; returns the extras of the service started. */
	private Bundle save(Class<?> service, boolean soundDialog) throws Exception {
		activity.findViewById(R.id.btSave).performClick();
		// Only editors that ask about sound show this dialog, and its OK is what starts the
		// service.
		if (soundDialog)
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		return started(service);
	}

	/** The extras of the service started, after checking the ending common to every editor. */
	private Bundle started(Class<?> service) throws Exception {
		// Takes the next intent from the application's queue of started services, so each call
		// consumes one.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		Bundle extras = started.getExtras();
		assertEquals(clip, extras.get("videoUri"));
		MediaMetadataRetriever m = new MediaMetadataRetriever();
		m.setDataSource(clip);
		// max must be the clip's full duration as a Long, read from the clip's metadata.
		assertEquals(Long.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)),
				extras.get("max"));
		// Only the type of min is checked here; its value depends on the range bar.
		assertTrue(extras.get("min") instanceof Long);
		// The ending shared by all editors is a flagged conversion of this clip, a RESULT_OK
		// result and a finishing activity.
		assertTrue(AppFlags.isVideoConversionProgress);
		assertEquals(clip, AppFlags.strVidPath);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		return extras;
	}

	@Test
	public void slowMotionSpeedChoiceReachesServiceAsDouble() throws Exception {
		open(ActivityTrimmerSlowFast.class, "slow");
		choose(R.id.speed3, R.id.speed_done);
		// The third slow choice gives 1/4x, and the service receives it as the negative double
		// -4.0.
		assertEquals("Speed=1/4x", option());
		Bundle extras = save(ServiceVideoSlowFast.class, true);
		assertEquals(-4.0, (Double) extras.get("speedValue"), 0);
		// Taking OK without changing the sound keeps the original track: no audio path and music
		// position 0.
		assertEquals(true, extras.get("isOrignalSound"));
		assertNull(extras.get("audioUri"));
		assertEquals(0, extras.get("musicPosition"));
	}

	@Test
	public void fastMotionOffersSpeedUpsAndStartsAtTwice() throws Exception {
		open(ActivityTrimmerSlowFast.class, "fast");
		choose();
		// In fast mode the same third choice offers 4x.
		assertEquals("4x", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.speed3)).getText());
		// Dismissing without Done keeps the default, which reaches the service as 2.0.
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(2.0, (Double) save(ServiceVideoSlowFast.class, true).get("speedValue"), 0);
	}

	@Test
	public void rotateChoiceReachesService() throws Exception {
		open(ActivityTrimmerRotate.class, null);
		choose(R.id.rotate270, R.id.rotate_done);
		assertEquals("Rotation=270", option());
		// The 270 choice reaches the service as the int 270.
		assertEquals(270, save(ServiceVideoRotate.class, true).get("rotation"));
	}

	@Test
	public void reverseKeepsOriginalSoundFromStartOfRange() throws Exception {
		open(ActivityTrimmerReverse.class, null);
		// Reverse hides the options button, leaving the range bar as its only choice.
		assertEquals(View.GONE, activity.findViewById(R.id.btnAddAudio).getVisibility());
		// The left handle dragged to the middle of the range bar.
		View bar = activity.rb;
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		// A press at x = 0 grabs the left handle, and the move to half the width drags it to the
		// middle.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
		Bundle extras = save(ServiceVideoReverse.class, true);
		// With the handle at the middle, min lands past the first second, and startTime repeats
		// it.
		assertTrue((Long) extras.get("min") > 1000);
		assertEquals(extras.get("min"), extras.get("startTime"));
		assertEquals(true, extras.get("isOriginal"));
		assertFalse(extras.containsKey("orientation"));
	}

	@Test
	public void addAudioGivesTheChosenMusicInPlaceOfTheSound() throws Exception {
		open(ActivityTrimmerAddAudio.class, null);
		assertEquals(View.GONE, activity.findViewById(R.id.btnAddAudio).getVisibility());
		activity.findViewById(R.id.btSave).performClick();
		Dialog sound = ShadowDialog.getLatestDialog();
		// Picking custom sound starts the audio picker for a result instead of saving.
		sound.findViewById(R.id.radio_custom).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ActivitySelectAudio.class.getName(), pick.intent.getComponent().getClassName());
		// The result returns the chosen path and a start time of 2000.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("path", "/sdcard/Music/song.mp3").putExtra("minTime", 2000));
		// The service starts only after OK, once the picked music has been received.
		sound.findViewById(R.id.btn_ok).performClick();
		Bundle extras = started(ServiceVideoAddAudio.class);
		assertEquals("/sdcard/Music/song.mp3", extras.get("audioUri"));
		assertEquals(false, extras.get("isOrignalSound"));
		// musicPosition carries the picker's minTime.
		assertEquals(2000, extras.get("musicPosition"));
	}

	@Test
	public void trimSavesAtOnceWithItsSound() throws Exception {
		// activityType picks trim (11) or mute (12); both save without a sound dialog.
		AppFlags.activityType = 11;
		open(ActivityTrimmerTrimMute.class, null);
		assertEquals(true, save(ServiceVideoTrimMute.class, false).get("isOrignalSound"));
	}

	@Test
	public void muteSavesAtOnceWithoutSound() throws Exception {
		AppFlags.activityType = 12;
		open(ActivityTrimmerTrimMute.class, null);
		assertEquals(false, save(ServiceVideoTrimMute.class, false).get("isOrignalSound"));
	}

	@Test
	public void squareModeAndColourReachService() throws Exception {
		open(ActivityTrimmerSquare.class, null);
		choose();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The colour row stays hidden until Fit is chosen.
		assertEquals(View.GONE, dialog.findViewById(R.id.freecolorLayout).getVisibility());
		dialog.findViewById(R.id.btnViewSquareFit).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.freecolorLayout).getVisibility());
		dialog.findViewById(R.id.ci4).performClick();
		dialog.findViewById(R.id.square_done).performClick();
		assertEquals("Square=Fit #FFEB3B", option());
		Bundle extras = save(ServiceVideoSquare.class, true);
		// The square service also gets rotation 0.
		assertEquals(0, extras.get("rotation"));
		assertEquals("#FFEB3B", extras.get("colorBack"));
	}

	@Test
	public void resizeShowsEachSizeAndItsChoiceReachesServiceAsDouble() throws Exception {
		// Every player created reports a 160x120 video, so the size labels can be checked: 1.5x
		// gives 240x180, 3/4 gives 120x90, 1/2 gives 80x60.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 160);
			ReflectionHelpers.setField(shadow, "videoHeight", 120);
		});
		open(ActivityTrimmerResize.class, null);
		choose();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("1.5x (240x180)", ((TextView) dialog.findViewById(R.id.size1_5)).getText());
		assertEquals("3/4 (120x90)", ((TextView) dialog.findViewById(R.id.sizeMinus1_5)).getText());
		dialog.findViewById(R.id.sizeMinus2).performClick();
		dialog.findViewById(R.id.resize_done).performClick();
		assertEquals("Size=1/2 (80x60)", option());
		// The 1/2 choice reaches the service as the double -2.0.
		assertEquals(-2.0, (Double) save(ServiceVideoResize.class, true).get("selectedSize"), 0);
	}

	@Test
	public void frameCountEndsOnClipShorterThanItsSampleSpan() throws Exception {
		clip = MediaHost.clip("DCIM/Camera/short.mp4", 160, 120, 2, 10, true);
		MediaHost.register(clip);
		// Cleared so the assertion below sees only the count this run writes.
		AppFlags.frameValue = 0;
		open(ActivityTrimmerFlip.class, null);
		activity.GetFrameTh.join(60000);
		assertFalse(activity.GetFrameTh.isAlive());
		// The frame thread must end on its own and leave a frame value of 10.0.
		assertEquals(10.0, AppFlags.frameValue, 0);

		// A three-byte file that no retriever can read.
		clip = new File(clip).getParent() + "/unreadable.mp4";
		Files.write(Paths.get(clip), new byte[] { 1, 2, 3 });
		// The player is given a 4000 ms duration for the file so it can still prepare, and the
		// frame thread must stop within ten seconds anyway.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(4000, 0));
		open(ActivityTrimmerFlip.class, null);
		activity.GetFrameTh.join(10000);
		assertFalse(activity.GetFrameTh.isAlive());
	}
}
