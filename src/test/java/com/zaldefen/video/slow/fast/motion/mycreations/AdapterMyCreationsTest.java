/*
 * Checks one row of a creations grid against a file made here: a 1536-byte file in the trim folder
 * gets a store row, the screen opens, and the row's name and size text, its play intent and its
 * delete are tested. MediaHost.install() in setUp has to run before the screen starts so its store
 * queries reach the in-memory provider.
 */
package com.zaldefen.video.slow.fast.motion.mycreations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.mycreations.trimmute.ActivityTrimMuteCreations;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdapterMyCreationsTest {

	@Before
	public void setUp() {
		MediaHost.install();
		AppFlags.activityType = 11;
	}

	@Test
	public void aRowShowsItsFilePlaysItAndDeletesThroughItsScreen() throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor/MyTrimVideo/cut.mp4");
		video.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(video)) {
			// 1536 bytes at 1024 per KB is 1.5 KB; formatting 1.5 with the same pattern follows
			// the locale's decimal mark, so the expected text is not written out by hand.
			out.write(new byte[1536]);
		}
		// Gives the file its store row before the screen opens and queries the store.
		MediaHost.index(video.getPath(), null);
		Settings.getSettings(RuntimeEnvironment.getApplication()).setViewType(2);
		ActivityTrimMuteCreations screen = Robolectric.setupActivity(ActivityTrimMuteCreations.class);

		GridView grid = screen.findViewById(R.id.simpleListview);
		// A new view for position 0, the only file, built by the adapter rather than taken from
		// the laid-out grid.
		View row = grid.getAdapter().getView(0, null, grid);
		assertEquals("cut.mp4", ((TextView) row.findViewById(R.id.videoName)).getText().toString());
		assertEquals(new DecimalFormat("0.00").format(1.5) + " KB", ((TextView) row.findViewById(R.id.videoSize)).getText().toString());

		row.findViewById(R.id.play_img).performClick();
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(video), play.getData());
		assertEquals("video/*", play.getType());

		row.findViewById(R.id.delete_img).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to delete this video?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the confirm button posted on the main looper before the store is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = screen.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
				"_data = ?", new String[] { video.getPath() }, null);
		// No row left with the file's path shows the delete reached the store.
		assertEquals(0, c.getCount());
		c.close();
	}
}
