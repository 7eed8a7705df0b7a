package com.zaldefen.video.slow.fast.motion.mycreations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.host.ShadowMediaScanner;
import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.ActivitEditImage;
import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.ActivityImageOutput;
import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.MyProgressDialog;
import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The seven creations screens, each opened from its home button and driven along one path
 * ({@link #screen}) on files made here, and the image editor's save.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCreationsScreensTest {
	private static final int VIDEO = 0, AUDIO = 1, IMAGE = 2;
	/** By kind: the row's buttons (for images, the options dialog's), the play and share types. */
	private static final int[] PLAY = { R.id.play_img, R.id.imgPlay, R.id.viewImg };
	private static final int[] SHARE = { R.id.share_img, R.id.imgshare, R.id.shareImg };
	private static final int[] DELETE = { R.id.delete_img, R.id.imgDelete, R.id.deleteImg };
	private static final String[] PLAYS = { "video/*", "audio/*", "image/*" };
	private static final String[] SENDS = { "video/mp4", "audio/mp3", "image/jpeg" };

	private Journey journey;
	private Activity screen;
	private final Map<String, Uri> rows = new HashMap<>();

	@Before
	public void setUp() {
		journey = Journey.home();
		Settings.getSettings(journey.home).setViewType(2);
	}

	@After
	public void tearDown() throws Exception {
		journey.end();
	}

	@Test
	public void slowFast() throws Exception {
		screen(R.id.btnMySlowFastCreation, tab(R.id.btnNormalSpeed, "SlowFastMotion/NormalMotion", VIDEO),
				tab(R.id.btnSlowSpeed, "SlowFastMotion/SlowMotion", VIDEO),
				tab(R.id.btnFastSpeed, "SlowFastMotion/FastMotion", VIDEO));
	}

	@Test
	public void rotateFlip() throws Exception {
		screen(R.id.btnMyRotateFlipCreation, tab(R.id.btnSlowSpeed, "MyRotateVideo", VIDEO),
				tab(R.id.btnFastSpeed, "MyFlipVideo", VIDEO));
	}

	@Test
	public void resizeSquare() throws Exception {
		screen(R.id.btnMySquareResizeCreation, tab(R.id.btnSlowSpeed, "MySquareVideo", VIDEO),
				tab(R.id.btnFastSpeed, "MyResizeVideo", VIDEO));
	}

	@Test
	public void reverseAddAudio() throws Exception {
		screen(R.id.btnMyReverseAddAudioCreation, tab(R.id.btnSlowSpeed, "AudioVideoMix", VIDEO),
				tab(R.id.btnFastSpeed, "MyReverseVideo", VIDEO));
	}

	@Test
	public void trimMute() throws Exception {
		screen(R.id.btnMyTrimMuteCreation, tab(R.id.btnSlowSpeed, "MyTrimVideo", VIDEO),
				tab(R.id.btnFastSpeed, "MyMuteVideo", VIDEO));
	}

	@Test
	public void mergeVideoAudio() throws Exception {
		screen(R.id.btnMyMergeVideoAudioCreation, tab(R.id.btnSlowSpeed, "MyMergeVideo", VIDEO),
				tab(R.id.btnFastSpeed, "MyMergeAudios", AUDIO));
	}

	/** Also: the audio tab shows its list again after the images tab was left empty. */
	@Test
	public void audioImage() throws Exception {
		screen(R.id.btnMyAudioImageCreation, tab(R.id.btnSlowSpeed, "MyAudio", AUDIO),
				tab(R.id.btnFastSpeed, "MyImages", IMAGE));
	}

	@Test
	public void editedImageIsSavedAsJpegAndListedInTheImagesTab() throws Exception {
		String photo = jpeg("CE_VideoEditor/MyImages/photo.jpg");
		MediaHost.index(photo, null);
		screen = journey.creations(R.id.btnMyAudioImageCreation);
		screen.findViewById(R.id.btnFastSpeed).performClick();
		press(IMAGE, R.id.editImg);
		ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(photo, edit.intent.getStringExtra("imagePath"));
		ActivitEditImage editor = Robolectric.buildActivity(ActivitEditImage.class, edit.intent).setup().get();
		settle();
		editor.findViewById(R.id.effect7).performClick(); // invert
		settle();
		editor.findViewById(R.id.editBitmapRotate).performClick();
		editor.findViewById(R.id.editBitmapbckgrnd).performClick();
		editor.findViewById(R.id.ci5).performClick(); // #E91E63
		editor.findViewById(R.id.editbitmapdone).performClick();

		File[] saved = new File(photo).getParentFile().listFiles((dir, name) -> name.startsWith("CE_Image"));
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		Bitmap b = BitmapFactory.decodeFile(saved[0].getPath());
		View view = editor.findViewById(R.id.displayView);
		assertEquals(view.getWidth(), b.getWidth());
		assertEquals(view.getHeight(), b.getHeight());
		int w = b.getWidth(), h = b.getHeight();
		// The 2:1 picture, red left of blue, inverted and turned a quarter clockwise: cyan above
		// yellow, centred, the background colour at its sides.
		near(Color.CYAN, b.getPixel(w / 2, h / 4));
		near(Color.YELLOW, b.getPixel(w / 2, h * 3 / 4));
		near(Color.parseColor("#E91E63"), b.getPixel(w / 10, h / 2));

		editor.onBackPressed();
		shadowOf(screen).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertShows(saved[0].getPath(), photo);
	}

	/** A row whose store row is gone shares its file's Uri; with no audio player, play does nothing. */
	@Test
	public void aRowWithoutItsStoreRowSharesItsFile() throws Exception {
		int[] homes = { R.id.btnMyAudioImageCreation, R.id.btnMyMergeVideoAudioCreation,
				R.id.btnMyMergeVideoAudioCreation, R.id.btnMyTrimMuteCreation };
		Tab[] tabs = { tab(R.id.btnSlowSpeed, "MyAudio", AUDIO), tab(R.id.btnSlowSpeed, "MyMergeVideo", VIDEO),
				tab(R.id.btnFastSpeed, "MyMergeAudios", AUDIO), tab(R.id.btnSlowSpeed, "MyTrimVideo", VIDEO) };
		for (int i = 0; i < tabs.length; i++) {
			String path = make(tabs[i], "gone");
			screen = journey.creations(homes[i]);
			screen.findViewById(tabs[i].button).performClick();
			screen.getContentResolver().delete(rows.get(path).buildUpon().appendQueryParameter("deletedata", "false").build(), null, null);
			press(tabs[i].kind, SHARE[tabs[i].kind]);
			Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
			if (tabs[i].kind == AUDIO) {
				shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
				press(AUDIO, PLAY[AUDIO]);
				shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
			}
		}
	}

	/**
	 * The audio lists' ringtones: a contact picked after the screen was recreated behind the picker
	 * gets the file; the default ringtone stays as it was when the copy cannot be written (a file
	 * where the ringtone folder goes), and setting it twice leaves one store row for the copy.
	 */
	@Test
	public void ringtones() throws Exception {
		File tones = new File(Environment.getExternalStorageDirectory(), "media/ringtone");
		File tone = new File(tones, "myRingTone.mp3");
		String[] folders = { "MyAudio", "MyMergeAudios" };
		int[] types = { 5, 16 };
		List<Class<? extends Activity>> screens = Arrays.asList(ActivityImageOutput.class, ActivityMergeVideoAudioCreations.class);
		for (int i = 0; i < 2; i++) {
			String path = make(tab(0, folders[i], AUDIO), "tone");
			AppFlags.activityType = types[i];
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screens.get(i)).setup();
			screen = controller.get();
			press(AUDIO, R.id.imgMore);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
			screen = controller.recreate().get();
			Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7);
			shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
			List<ShadowContentResolver.UpdateStatement> updates = shadowOf(screen.getContentResolver()).getUpdateStatements();
			assertEquals(Uri.fromFile(new File(path)).toString(), updates.get(updates.size() - 1).getContentValues().getAsString("custom_ringtone"));

			tone.delete();
			tones.delete();
			tones.getParentFile().mkdirs();
			tones.createNewFile();
			Uri before = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
			press(AUDIO, R.id.imgMore);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
			tones.delete();
			for (int n = 0; n < 2; n++) {
				press(AUDIO, R.id.imgMore);
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			}
			try (Cursor c = screen.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(tone.getPath()), null,
					"_data = ?", new String[] { tone.getPath() }, null)) {
				assertEquals(1, c.getCount());
			}
		}
	}

	/** A tab: its button, its folder under CE_VideoEditor, the kind of file it lists. */
	private static final class Tab {
		final int button, kind;
		final String folder;

		Tab(int button, String folder, int kind) {
			this.button = button;
			this.folder = "CE_VideoEditor/" + folder + "/";
			this.kind = kind;
		}
	}

	private static Tab tab(int button, String folder, int kind) {
		return new Tab(button, folder, kind);
	}

	/**
	 * One screen's path. tabs[0], the tab its home button opens on, holds two files, every other tab
	 * one. The opening tab lists them newest first; the grid/list switch (R.id.btnView, where the
	 * screen has it) flips the viewType setting and the columns; each other tab in turn lists its
	 * file, which is then used ({@link #use}) until the tab is empty; back on tabs[0] both are listed
	 * and the newest is used.
	 */
	private void screen(int homeButton, Tab... tabs) throws Exception {
		String older = make(tabs[0], "older"), newer = make(tabs[0], "newer");
		String[] only = new String[tabs.length];
		for (int i = 1; i < tabs.length; i++)
			only[i] = make(tabs[i], "only" + i);
		screen = journey.creations(homeButton);
		assertShows(newer, older);
		View gridList = screen.findViewById(R.id.btnView);
		if (gridList != null) {
			assertEquals(2, columns());
			gridList.performClick();
			assertEquals(1, Settings.getSettings(screen).getViewType());
			assertEquals(1, columns());
			assertShows(newer, older);
		}
		for (int i = 1; i < tabs.length; i++) {
			screen.findViewById(tabs[i].button).performClick();
			use(tabs[i].kind, only[i]);
		}
		screen.findViewById(tabs[0].button).performClick();
		use(tabs[0].kind, newer, older);
	}

	/**
	 * With path first in the list and the rest after it: plays it (viewing intent on the file),
	 * shares it (send intent with its store Uri), for audio makes it the default ringtone and a
	 * contact's ringtone, then deletes it after the confirmation: row and file gone, list refreshed.
	 */
	private void use(int kind, String path, String... rest) throws Exception {
		List<String> all = new ArrayList<>(Arrays.asList(path));
		all.addAll(Arrays.asList(rest));
		assertShows(all.toArray(new String[0]));
		File file = new File(path);

		press(kind, PLAY[kind]);
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(file), play.getData());
		assertEquals(PLAYS[kind], play.getType());

		press(kind, SHARE[kind]);
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(SENDS[kind], send.getType());
		// The images tab shares the file's own Uri.
		assertEquals(kind == IMAGE ? Uri.fromFile(file) : rows.get(path), send.getParcelableExtra(Intent.EXTRA_STREAM));

		if (kind == AUDIO) {
			press(kind, R.id.imgMore);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Uri tone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
			try (Cursor c = screen.getContentResolver().query(tone, new String[] { "_data", "is_ringtone" }, null, null, null)) {
				assertTrue(c.moveToFirst());
				assertEquals(new File(Environment.getExternalStorageDirectory(), "media/ringtone/myRingTone.mp3").getPath(), c.getString(0));
				assertEquals(1, c.getInt(1));
				assertEquals(file.length(), new File(c.getString(0)).length());
			}

			press(kind, R.id.imgMore);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
			assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
			Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7);
			shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
			List<ShadowContentResolver.UpdateStatement> updates = shadowOf(screen.getContentResolver()).getUpdateStatements();
			ShadowContentResolver.UpdateStatement update = updates.get(updates.size() - 1);
			assertEquals(contact, update.getUri());
			assertEquals(Uri.fromFile(file).toString(), update.getContentValues().getAsString("custom_ringtone"));
		}

		press(kind, DELETE[kind]);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().startsWith("Do you want to delete this"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The list reloads once the rescan, started on a thread of its own, has reported.
		for (long end = System.currentTimeMillis() + 10000; !shown().equals(names(rest))
				&& System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertShows(rest);
		assertFalse(file.exists());
		try (Cursor c = screen.getContentResolver().query(rows.get(path), null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	/** A real file of the tab's kind in its folder, registered with the host; returns its path. */
	private String make(Tab tab, String name) throws Exception {
		String path = tab.kind == VIDEO ? MediaHost.clip(tab.folder + name + ".mp4", 64, 48, 1, 5, false)
				: tab.kind == AUDIO ? MediaHost.audio(tab.folder + name + ".mp3", 1) : jpeg(tab.folder + name + ".jpg");
		Uri row = tab.kind == IMAGE ? MediaHost.index(path, null) : MediaHost.register(path);
		// Added a second after the one before (the audio lists sort by date_added, in seconds).
		ContentValues added = new ContentValues();
		added.put("date_added", rows.size() + 1);
		journey.home.getContentResolver().update(row, added, null, null);
		rows.put(path, row);
		return path;
	}

	/** A 40x20 JPEG at NAME under external storage, red left half, blue right half; returns its path. */
	private static String jpeg(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 20; y++)
				b.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file.getPath();
	}

	/** Presses a row's button, or for images taps the first cell and the options dialog's button. */
	private void press(int kind, int button) {
		if (kind == IMAGE) {
			grid().performItemClick(row(0), 0, 0);
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
		} else {
			row(0).findViewById(button).performClick();
		}
		Journey.idle();
	}

	private GridView grid() {
		return screen.findViewById(R.id.simpleListview);
	}

	/** The grid's columns, once laid out. */
	private int columns() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return grid().getNumColumns();
	}

	private View row(int i) {
		return grid().getAdapter().getView(i, null, grid());
	}

	/** The names the list shows now; none while it is hidden. */
	private List<String> shown() {
		Journey.idle();
		List<String> names = new ArrayList<>();
		if (grid().getVisibility() == View.VISIBLE && grid().getAdapter() != null)
			for (int i = 0; i < grid().getAdapter().getCount(); i++)
				names.add(((TextView) row(i).findViewById(R.id.videoName)).getText().toString());
		return names;
	}

	/** The list shows these files in this order, and the empty view shows exactly when there are none. */
	private void assertShows(String... paths) {
		assertEquals(names(paths), shown());
		assertEquals(paths.length == 0 ? View.VISIBLE : View.GONE, screen.findViewById(R.id.emptyView).getVisibility());
	}

	private static List<String> names(String... paths) {
		List<String> names = new ArrayList<>();
		for (String p : paths)
			names.add(new File(p).getName());
		return names;
	}

	private static void near(int expected, int actual) {
		for (int shift = 0; shift <= 16; shift += 8)
			assertEquals(Integer.toHexString(actual), (expected >> shift) & 255, (actual >> shift) & 255, 40);
	}

	/** Runs the main looper until the editor's background work is done (no progress dialog shows). */
	private static void settle() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Journey.idle();
			boolean busy = false;
			for (Dialog d : ShadowDialog.getShownDialogs())
				busy |= d instanceof MyProgressDialog && d.isShowing();
			if (!busy)
				return;
		}
	}
}
