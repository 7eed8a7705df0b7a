package com.zaldefen.video.slow.fast.motion.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.provider.MediaStore;

import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.mycreations.resizesquare.ActivityResizeSquareCreations;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Square (each mode) and resize, home to creations screen, on a 4 s 160x120 clip at 10 fps whose
 * red block covers the top-left quarter (x below 40, y below 30).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResizeSquareJourneyTest extends ClipJourney {
	/**
	 * Picks the clip with the home button, clicks the given views in the editor's options dialog (the
	 * last its Done), saves with the original sound and exports: the whole clip at SIZE with its sound,
	 * listed on the creations screen. Returns the output.
	 */
	private String export(int button, String folder, String size, boolean redTopLeft, int... options)
			throws Exception {
		journey.pick(button, clip);
		journey.editor.findViewById(R.id.btnAddAudio).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int id : options)
			dialog.findViewById(id).performClick();
		journey.save().findViewById(R.id.btn_ok).performClick();
		String out = journey.export();
		assertEquals(size, Outputs.size(out));
		Outputs.assertFrames(out, folder, clip, 0, 39, redTopLeft);
		assertEquals(4, Journey.lengths(out)[1], 0.1);
		assertTrue(journey.result() instanceof ActivityResizeSquareCreations);
		assertTrue(Journey.listed(journey.creations).contains(new File(out).getName()));
		return out;
	}

	/** Fit: the 160x120 picture whole (at 3.375x) between bands of the chosen colour, white, 67 px high. */
	@Test
	public void squareFitPadsThePictureWithTheChosenColour() throws Exception {
		String out = export(R.id.btnSquareVideo, "MySquareVideo", "540x540", false, R.id.btnViewSquareFit, R.id.ci1,
				R.id.square_done);
		for (int y : new int[] { 20, 520 })
			for (int shift = 0; shift < 24; shift += 8)
				assertTrue((Outputs.pixel(out, 270, y) >> shift & 255) > 230);
		assertTrue(Outputs.red(Outputs.pixel(out, 67, 120)));
		assertTrue(Outputs.red(Outputs.pixel(out, 120, 120)));
		assertFalse(Outputs.red(Outputs.pixel(out, 150, 120)));
	}

	/** Crop: the middle 120x120 (at 4.5x), the red block's 20 px left in it 90 px wide. */
	@Test
	public void squareCropKeepsTheMiddle() throws Exception {
		String out = export(R.id.btnSquareVideo, "MySquareVideo", "540x540", true, R.id.btnViewSquareCropside,
				R.id.square_done);
		assertTrue(Outputs.red(Outputs.pixel(out, 80, 67)));
		assertFalse(Outputs.red(Outputs.pixel(out, 100, 67)));
	}

	/** Stretch: all the picture, its 40 px red block 135 px wide. */
	@Test
	public void squareStretchKeepsAllThePicture() throws Exception {
		String out = export(R.id.btnSquareVideo, "MySquareVideo", "540x540", true, R.id.btnViewSquareStretch,
				R.id.square_done);
		assertTrue(Outputs.red(Outputs.pixel(out, 125, 67)));
		assertFalse(Outputs.red(Outputs.pixel(out, 145, 67)));
	}

	@Test
	public void resizeScalesByTheChosenFactor() throws Exception {
		String out = export(R.id.btnResizeVideo, "MyResizeVideo", "240x180", true, R.id.size1_5, R.id.resize_done);
		// The media store indexed the finished file: its length is known.
		Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { "duration" }, "_data = ?",
				new String[] { out }, null);
		assertTrue(row.moveToFirst());
		assertEquals(4000, row.getLong(0), 200);
	}
}
