/*
 * Tests what happens when a clip is picked from the home screen through Journey. A clip that is
 * too short must be refused with a prompt whose button reopens the gallery. The retry prompt of
 * the first home page must send a new pick on to the tool chosen by AppFlags.activityType. Each
 * test keeps its Journey in a field so @After can end it.
 */
package com.zaldefen.video.slow.fast.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.fenrevel.videoeditornew.AppFlags;

import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.videogallery.ActivityVideoGallery;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerFlip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPickTest {
	private Journey journey;

	@After
	public void tearDown() throws Exception {
		journey.end();
	}

	@Test
	public void clipOfOneAndAHalfSecondsIsRefusedWithAPromptToPickAgain() throws Exception {
		journey = Journey.home();
		// A clip of 1.5 s, which the test expects to be refused; it is registered so the gallery
		// can list it.
		String clip = MediaHost.clip("DCIM/Camera/short.mp4", 160, 120, 1.5, 10, false);
		MediaHost.register(clip);
		// A refused pick gives null from pick(), since no tool screen follows.
		assertNull(journey.pick(R.id.btnTrim, clip));
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// The exact message, including its missing space, is what the dialog shows.
		assertEquals("Video should be more than 1 second.Try Again", shadowOf(prompt).getMessage().toString());
		// The positive button has to start the gallery again for a new pick.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Journey.idle();
		assertEquals(ActivityVideoGallery.class.getName(),
				shadowOf(journey.home).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void homePageRetryPromptHandsTheNewPickToTheChosenTool() throws Exception {
		journey = Journey.home();
		String clip = MediaHost.clip("DCIM/Camera/clip.mp4");
		MediaHost.register(clip);
		// 4 is the flip tool's type in HomeRoutingTest's table, so the new pick should reach
		// ActivityTrimmerFlip.
		AppFlags.activityType = 4;
		// The retry prompt is called on the Fragment_Main1 page found among home's fragments, not
		// through a refused clip.
		for (Fragment page : journey.home.getSupportFragmentManager().getFragments())
			if (page instanceof Fragment_Main1)
				((Fragment_Main1) page).alertDialogGallery();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Journey.idle();
		// Hands the clip back to home as if it were chosen in the gallery.
		journey.gallery(journey.home, clip);
		assertEquals(ActivityTrimmerFlip.class.getName(),
				shadowOf(journey.home).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
