/*
 * Tests the video picker screen against clips that MediaHost makes and registers in setUp, one
 * under Movies and one under DCIM. The grid first shows one cell per folder through AdapterBucket.
 * After a folder is tapped it shows that folder's videos through AdapterVideoItem, and back or the
 * btn view returns to the folders. A pick comes back through the static
 * ActivityVideoGallery.videoUri and RESULT_OK. The camera test starts the capture intent, writes a
 * clip of a given length at its output path and delivers the result, with and without recreating
 * the screen in between.
 */
package com.zaldefen.video.slow.fast.motion.videogallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityVideoGalleryTest {
	private String a, b;

	@Before
	public void setUp() throws Exception {
		// The field is static and outlives each activity, so a pick from an earlier test would
		// otherwise still be seen.
		ActivityVideoGallery.videoUri = null;
		MediaHost.install();
		a = MediaHost.clip("Movies/a.mp4");
		b = MediaHost.clip("DCIM/b.mp4");
		MediaHost.register(a);
		MediaHost.register(b);
	}

	/** The pick is read from the file's length, so a sparse file of 1.6 GiB stands for a big video. */
	@Test
	public void foldersInTwoColumnsOpenTheirVideosAndAPickUpTo1_5GiBReturns() throws Exception {
		String big = new File(Environment.getExternalStorageDirectory(), "Movies/big.mp4").getPath();
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// (long) (1.6 × 2^30) is 1717986918 bytes; setLength makes the file that long without
			// writing its content.
			file.setLength((long) (1.6 * (1L << 30)));
		}
		MediaHost.index(big, null);
		ActivityVideoGallery gallery = Robolectric.setupActivity(ActivityVideoGallery.class);
		GridView grid = gallery.findViewById(R.id.gridview12);

		assertEquals(2, grid.getNumColumns());
		assertTrue(grid.getAdapter() instanceof AdapterBucket);
		// Folders appear in the order Movies, then DCIM.
		assertEquals(List.of("Movies", "DCIM"), texts(grid, R.id.nameTextViewFromMediaChooserBucketRowView));
		folder(grid, 0);
		assertTrue(grid.getAdapter() instanceof AdapterVideoItem);
		assertEquals(2, grid.getNumColumns());
		assertEquals("Movies", ((TextView) gallery.findViewById(R.id.txt)).getText().toString());
		// big.mp4 comes first, so position 0 is the too-large file and position 1 is a.mp4.
		assertEquals(List.of("big.mp4", "a.mp4"), texts(grid, R.id.txtName));

		video(grid, 0);
		assertEquals("Video Size is too Large. Please select another Video.", ShadowToast.getTextOfLatestToast());
		assertFalse(gallery.isFinishing());
		// A refused pick leaves the screen open and sets no path.
		assertNull(ActivityVideoGallery.videoUri);
		video(grid, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		assertEquals(a, ActivityVideoGallery.videoUri);
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void backGoesFromVideosToFoldersThenCloses() {
		ActivityVideoGallery gallery = Robolectric.setupActivity(ActivityVideoGallery.class);
		GridView grid = gallery.findViewById(R.id.gridview12);
		folder(grid, 1);
		gallery.onBackPressed();
		assertTrue(grid.getAdapter() instanceof AdapterBucket);
		assertFalse(gallery.isFinishing());
		folder(grid, 1);
		// On the video list, btn acts as back does: it returns to the folders without closing.
		gallery.findViewById(R.id.btn).performClick();
		assertTrue(grid.getAdapter() instanceof AdapterBucket);
		assertFalse(gallery.isFinishing());
		gallery.onBackPressed();
		assertTrue(gallery.isFinishing());
		// Closing with back returns no pick.
		assertNull(ActivityVideoGallery.videoUri);
	}

	/**
	 * Rows {clip seconds, taken, screen recreated while the camera is in front}: the recorded clip is
	 * taken when longer than 1.5 s.
	 */
	@Test
	public void cameraRecordsIntoItsFolderAndTakesClipsOver1_5s() throws Exception {
		// Each row is {clip seconds, taken, recreate before the result}; the 1 s clip is refused
		// and the 4 s clip is taken after a recreation.
		Object[][] rows = { { 1.0, false, false }, { 4.0, true, true } };
		ActivityController<ActivityVideoGallery> screen = Robolectric.buildActivity(ActivityVideoGallery.class).setup();
		ActivityVideoGallery gallery = screen.get();
		String storage = Environment.getExternalStorageDirectory().getPath();
		String folder = storage + "/CE_VidEditorCam";
		for (Object[] row : rows) {
			gallery.findViewById(R.id.btnCamera).performClick();
			ShadowActivity.IntentForResult capture = shadowOf(gallery).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
			String path = ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
			// The path is the failure message, so a wrong name shows in the report.
			assertTrue(path, path.startsWith(folder + "/CE_VidEditorCam_") && path.endsWith(".mp4"));
			assertTrue(new File(folder).isDirectory());

			// Writes a clip of the row's length at the camera's output path, made relative to
			// external storage by dropping the storage path and its slash.
			MediaHost.register(MediaHost.clip(path.substring(storage.length() + 1), 160, 120,
					(Double) row[0], 10, false));
			if ((Boolean) row[2]) {
				// The result goes to a new instance, which must still know the output path the old
				// one chose.
				gallery = screen.recreate().get();
				gallery.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);
			} else
				shadowOf(gallery).receiveResult(capture.intent, Activity.RESULT_OK, null);
			Journey.idle();
			boolean taken = (Boolean) row[1];
			assertEquals(taken, gallery.isFinishing());
			assertEquals(taken ? path : null, ActivityVideoGallery.videoUri);
			if (!taken) {
				// The refused clip brings up a retry dialog; its negative button is tapped before
				// the next row starts the camera again.
				AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
				assertTrue(retry.isShowing());
				retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				Journey.idle();
			}
		}
		// Only the last row, the 4 s clip, sets a result, and it is read from the recreated
		// instance.
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
	}

	/** Taps a folder as shown on the screen. */
	private static void folder(GridView grid, int position) {
		cell(grid, position).performClick();
	}

	/** Taps a video's picture as shown on the screen. */
	private static void video(GridView grid, int position) {
		cell(grid, position).findViewById(R.id.imageViewFromMediaChooserGridItemRowView).performClick();
	}

	private static View cell(GridView grid, int position) {
		Journey.idle();
		// getChildAt counts only the cells on the screen, so the adapter position is shifted by
		// the first visible position.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	/** The texts {@code id} of the cells on the screen. */
	private static List<String> texts(GridView grid, int id) {
		List<String> texts = new ArrayList<>();
		// Reads every adapter item through cell, so all of them must be on the screen at once.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			texts.add(((TextView) cell(grid, i).findViewById(id)).getText().toString());
		return texts;
	}
}
