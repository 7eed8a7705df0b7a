/*
 * Checks home navigation by tapping buttons on a live MainActivity or ActivityFirstScreen and
 * reading the intents the shadow activity records. Tool buttons must set AppFlags.activityType and
 * open the video gallery for a result, and creations buttons must open their own screens. The
 * rating prompt depends on network state, a running export and earlier answers, so setUp resets
 * the connectivity shadow, the export flag and the cached Settings instance before each test.
 */
package com.zaldefen.video.slow.fast.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;

import com.fenrevel.videoeditornew.ActivityFirstScreen;
import com.fenrevel.videoeditornew.ActivityMoreInfo;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.ActivityImageOutput;
import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.resizesquare.ActivityResizeSquareCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.rotateflip.ActivityRotateFlipCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.slowfast.ActivitySlowFastCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.trimmute.ActivityTrimMuteCreations;
import com.zaldefen.video.slow.fast.motion.videogallery.ActivityVideoGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Home (both pages) and ActivityFirstScreen: where each button leads, the rating prompt, the store link. */
@RunWith(RobolectricTestRunner.class)
public class HomeRoutingTest {
	/** Tool buttons and the activityType each sets; the first eight are also ActivityFirstScreen's. */
	private static final int[][] TOOLS = { { R.id.btnSlowMotion, 1 }, { R.id.btnFastMotion, 2 }, { R.id.btnRotate, 3 },
			{ R.id.btnFlip, 4 }, { R.id.btnGetMp3, 5 }, { R.id.btnGetImage, 6 }, { R.id.btnAddAudio, 7 },
			{ R.id.btnReverse, 8 }, { R.id.btnTrim, 11 }, { R.id.btnMute, 12 }, { R.id.btnSquareVideo, 13 },
			{ R.id.btnResizeVideo, 14 }, { R.id.btnMergeVideo, 15 }, { R.id.btnMergeAudio, 16 } };
	/** Creations buttons and their screens; the first four are also ActivityFirstScreen's. */
	private static final Object[][] CREATIONS = { { R.id.btnMySlowFastCreation, ActivitySlowFastCreations.class },
			{ R.id.btnMyRotateFlipCreation, ActivityRotateFlipCreations.class },
			{ R.id.btnMyAudioImageCreation, ActivityImageOutput.class },
			{ R.id.btnMyReverseAddAudioCreation, ActivityReverseAddAudioCreations.class },
			{ R.id.btnMyTrimMuteCreation, ActivityTrimMuteCreations.class },
			{ R.id.btnMyMergeVideoAudioCreation, ActivityMergeVideoAudioCreations.class },
			{ R.id.btnMySquareResizeCreation, ActivityResizeSquareCreations.class } };
	/**
	 * The web link checked in the last test only has to start with the store's path, but the
	 * rating prompt must open this exact market address.
	 */
	private static final String STORE = "details?id=com.zaldefen.video.slow.fast.motion";

	@Before
	public void setUp() {
		// Online by default; the rating test turns the network off for one start.
		online(true);
		AppFlags.isVideoConversionProgress = false;
		// Clears the Settings instance cached in a static field, so state kept by an earlier test
		// does not carry over.
		ReflectionHelpers.setStaticField(Settings.class, "settings", null);
	}

	@After
	public void tearDown() {
		AppFlags.isVideoConversionProgress = false;
	}

	@Test
	public void everyHomeButtonOpensItsScreen() {
		// Journey.home() gives back a journey whose home field is the MainActivity under test.
		MainActivity home = Journey.home().home;
		// All 14 tool buttons and all 7 creations buttons.
		routes(home, TOOLS.length, CREATIONS.length);
	}

	@Test
	public void firstScreenIsDeclaredOpensItsLayoutAndRoutesLikeTheFirstHomePage() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// getActivityInfo throws when the activity is missing from the manifest, which would fail
		// the test here.
		assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, ActivityFirstScreen.class), 0));
		ActivityFirstScreen first = Robolectric.buildActivity(ActivityFirstScreen.class).setup().get();
		assertNotNull(first.findViewById(R.id.ad));
		// ActivityFirstScreen has only the first 8 tools and the first 4 creations buttons.
		routes(first, 8, 4);
		first.findViewById(R.id.btnInfo).performClick();
		assertEquals(ActivityMoreInfo.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Starts in a row, each {online, converting, answer}: the prompt shows where the answer is not null.
	 * It needs three starts, online and no export running; "Later" brings it back three starts on;
	 * "Rate Now" opens the store page and it never comes again.
	 */
	@Test
	public void ratingPromptComesOnTheThirdOnlineIdleStartUntilRated() throws Exception {
		// The prompt is expected at start 4 and then at start 7, three starts later, after
		// "Later". Start 2 is offline and start 3 has an export running; neither shows it. Nothing
		// appears in starts 8–10 after "Rate Now".
		Object[][] starts = { { true, false, null }, { false, false, null }, { true, true, null },
				{ true, false, "Later" }, { true, false, null }, { true, false, null }, { true, false, "Rate Now" },
				{ true, false, null }, { true, false, null }, { true, false, null } };
		for (int i = 0; i < starts.length; i++) {
			String at = "start " + (i + 1);
			online((Boolean) starts[i][0]);
			AppFlags.isVideoConversionProgress = (Boolean) starts[i][1];
			int shown = ShadowDialog.getShownDialogs().size();
			// The first start uses Journey. The others build a fresh MainActivity launched with
			// ACTION_MAIN.
			MainActivity home = i == 0 ? Journey.home().home
					: Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			String answer = (String) starts[i][2];
			// Comparing the dialog count before and after the start tells whether this start added
			// a dialog.
			assertEquals(at, answer != null, ShadowDialog.getShownDialogs().size() > shown);
			// With an export running, the start also opens ActivityProgressShow for a result.
			if (AppFlags.isVideoConversionProgress)
				assertEquals(at, ActivityProgressShow.class.getName(),
						shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
			// Reset so the next start is not taken as one during an export.
			AppFlags.isVideoConversionProgress = false;
			if (answer == null)
				continue;
			AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
			// "Later" is the negative button and "Rate Now" the positive one; the text check below
			// confirms the mapping.
			Button button = prompt.getButton(answer.equals("Later") ? AlertDialog.BUTTON_NEGATIVE
					: AlertDialog.BUTTON_POSITIVE);
			assertEquals(answer, button.getText().toString());
			button.performClick();
			Journey.idle();
			// Only "Rate Now" sets the stored rating flag.
			assertEquals(at, answer.equals("Rate Now"), Settings.getSettings(home).getRatingFlag());
			Intent store = shadowOf(home).getNextStartedActivity();
			// "Rate Now" must open the market page; "Later" must open nothing.
			assertEquals(at, answer.equals("Rate Now") ? "market://" + STORE : null,
					store == null ? null : store.getDataString());
		}
	}

	/** Rows {store app installed, page expected}: without a store app the web address opens. */
	@Test
	public void storeButtonOpensTheStoreAppElseTheWebPage() {
		MainActivity home = Journey.home().home;
		// With checkActivities on, startActivity throws when no app answers the intent, so the
		// fallback is actually exercised.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// An http handler is always present, so the web page can open in the first row.
		answer(home, "http");
		Object[][] rows = { { false, "http://play.google.com/store/apps/" }, { true, "market://" } };
		for (Object[] row : rows) {
			// The market handler is installed only for the second row, and stays installed from
			// then on.
			if ((Boolean) row[0])
				answer(home, "market");
			home.findViewById(R.id.btnSplitPlaystore).performClick();
			Intent page = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertTrue(page.getDataString(), page.getDataString().startsWith((String) row[1]));
		}
	}

	/** Taps the first {@code tools} tool buttons and {@code creations} creations buttons of a screen. */
	private static void routes(Activity screen, int tools, int creations) {
		for (int i = 0; i < tools; i++) {
			// Zeroing the type first proves that this click set the value checked next.
			AppFlags.activityType = 0;
			screen.findViewById(TOOLS[i][0]).performClick();
			assertEquals(TOOLS[i][1], AppFlags.activityType);
			ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
			// The gallery is opened for a result with RESULT_LOAD_VIDEO.
			assertEquals(MainActivity.RESULT_LOAD_VIDEO, gallery.requestCode);
			assertEquals(ActivityVideoGallery.class.getName(), gallery.intent.getComponent().getClassName());
		}
		// Tapping the tools must never mark an export as running.
		assertFalse(AppFlags.isVideoConversionProgress);
		for (int i = 0; i < creations; i++) {
			screen.findViewById((Integer) CREATIONS[i][0]).performClick();
			assertEquals(((Class<?>) CREATIONS[i][1]).getName(),
					shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}

	private static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network when on, and no active network at all when off.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Installs an app that answers ACTION_VIEW for the scheme. */
	private static void answer(Context context, String scheme) {
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		// A made-up component named after the scheme, so each handler is a separate app.
		ComponentName app = new ComponentName("app." + scheme, "app." + scheme + ".View");
		pm.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit startActivity only resolves to activities whose filter has the DEFAULT
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(app, filter);
	}
}
