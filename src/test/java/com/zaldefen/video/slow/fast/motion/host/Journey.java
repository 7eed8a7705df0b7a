package com.zaldefen.video.slow.fast.motion.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.zaldefen.video.slow.fast.motion.MainActivity;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.audiogallery.ActivitySelectAudio;
import com.zaldefen.video.slow.fast.motion.videogallery.ActivityVideoGallery;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's path through the program, step by step, as the program hands each screen to the next:
 * {@link #home()} → {@link #pick} (home tool button → gallery → clip) → the editor MainActivity starts →
 * test sets options → {@link #save()} (+ the test answers the dialog Save opens) → {@link #export()}
 * (editor's result to MainActivity, progress screen, the started service run on the test thread) →
 * {@link #result()} ("Result" on the progress screen → the creations screen it starts) →
 * {@link #listed}. Call {@link #end()} in @After.
 * <p>
 * Home tool buttons (page 1: Fragment_Main1, page 2: Fragment_Main2; both pages exist at once) and the
 * AppFlags.activityType each sets: R.id.btnSlowMotion 1, btnFastMotion 2, btnRotate 3, btnFlip 4,
 * btnGetMp3 5, btnGetImage 6, btnAddAudio 7, btnReverse 8, btnTrim 11, btnMute 12, btnSquareVideo 13,
 * btnResizeVideo 14, btnMergeVideo 15, btnMergeAudio 16. Home creations buttons (for {@link #creations}):
 * btnMySlowFastCreation, btnMyRotateFlipCreation, btnMyAudioImageCreation, btnMyReverseAddAudioCreation,
 * btnMyTrimMuteCreation, btnMyMergeVideoAudioCreation, btnMySquareResizeCreation.
 * <p>
 * Needs {@code @Config(shadows = ShadowMediaScanner.class)} on the test class (services scan their output).
 */
public final class Journey {
	/** The home screen, opened from the launcher intent. */
	public final MainActivity home;
	/** The gallery of the last {@link #pick}, finished once the clip is tapped. */
	public ActivityVideoGallery gallery;
	/** The editor MainActivity started for the last pick (null if it started none). */
	public Activity editor;
	/** The progress screen MainActivity started after the editor's OK (null if none). */
	public ActivityProgressShow progress;
	/** The intent of the service the editor started (its extras: the range etc.), set by export. */
	public Intent service;
	/** The export's output file, AppFlags.strname as the service left it. */
	public String output;
	/** The creations screen opened last. */
	public Activity creations;

	private Journey(MainActivity home) {
		this.home = home;
	}

	/**
	 * Resets the statics that outlive a test (AppFlags flags, activityType, strname, strVidPath,
	 * progressVal, vidProcess; Settings.settings; ActivityVideoGallery.videoUri), installs the media
	 * store stand-in ({@link MediaHost#install()}), and opens MainActivity from the launcher intent.
	 */
	public static Journey home() {
		AppFlags.isVideoConversionProgress = false;
		AppFlags.isVideoDeleteConversionProgress = false;
		AppFlags.activityType = 0;
		AppFlags.strname = "";
		AppFlags.strVidPath = "";
		AppFlags.progressVal = 0;
		AppFlags.vidProcess = 0;
		ReflectionHelpers.setStaticField(Settings.class, "settings", null);
		ActivityVideoGallery.videoUri = null;
		MediaHost.install();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Journey journey = new Journey(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
		idle();
		return journey;
	}

	/**
	 * Taps the home tool button (id as in the class comment), opens the gallery it starts, taps the
	 * clip's folder and then the clip (as a user does; the clip must be {@link MediaHost#register}ed),
	 * and hands the gallery's result to MainActivity. Opens (setup()) the editor MainActivity then
	 * starts, with the intent it built, and brings it to where a user can use it: a VideoView on the
	 * screen gets prepared (the host never prepares one), and an ActivityTrimmerFlip-based editor's
	 * frame-count thread is waited for. Returns the editor, or null if MainActivity started none (a
	 * clip of 1.5 s or less: its "Video should be more than 1 second" dialog is then showing).
	 */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T pick(int button, String clip) throws Exception {
		home.findViewById(button).performClick();
		gallery(home, clip);
		Intent next = started(home);
		editor = null;
		if (next == null || next.getComponent().getClassName().equals(ActivityVideoGallery.class.getName()))
			return null;
		return (T) (editor = start(next, clip));
	}

	/**
	 * The gallery pick of a screen other than home (a list screen's "add more"): opens the gallery FROM
	 * has just started for a result, taps the clip's folder and then the clip, and hands the result to FROM.
	 */
	public void gallery(Activity from, String clip) {
		Intent toGallery = shadowOf(from).getNextStartedActivityForResult().intent;
		gallery = Robolectric.buildActivity(ActivityVideoGallery.class, toGallery).setup().get();
		GridView grid = gallery.findViewById(R.id.gridview12);
		File file = new File(clip);
		tap(grid, R.id.nameTextViewFromMediaChooserBucketRowView, file.getParentFile().getName(), true);
		tap(grid, R.id.txtName, file.getName(), false);
		shadowOf(from).receiveResult(toGallery, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
	}

	/**
	 * Opens (setup()) the activity FROM has just started for a result (a list screen's editor for CLIP),
	 * brought to where a user can use it as {@link #pick} does; null if FROM started none.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T screen(Activity from, String clip) throws Exception {
		Intent next = started(from);
		return next == null ? null : (T) start(next, clip);
	}

	private static Activity start(Intent next, String clip) throws Exception {
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(type, next).setup().get();
		prepareVideoViews(screen.getWindow().getDecorView(), clip);
		try {
			Thread frames = ReflectionHelpers.getField(screen, "GetFrameTh");
			if (frames != null)
				frames.join(60000);
		} catch (RuntimeException noSuchField) {
		}
		idle();
		return screen;
	}

	/**
	 * Drags the handles of an ActivityTrimmerFlip-based editor's range bar as a finger does: the left one
	 * to FROM, then the right one to TO (fractions of the clip's length).
	 */
	public void range(double from, double to) {
		View bar = ReflectionHelpers.getField(editor, "rb");
		float r = ReflectionHelpers.getField(bar, "thumbRadius"), w = bar.getWidth() - 2 * r;
		drag(bar, r, r + (float) from * w);
		drag(bar, r + w, r + (float) to * w);
	}

	/**
	 * Presses the editor's Save (R.id.btSave) and returns the dialog it opened (the sound dialog of the
	 * ActivityTrimmerFlip-based editors: R.id.radio_original, R.id.radio_custom, OK R.id.btn_ok), or null
	 * if none opened (the editor then went on at once).
	 */
	public Dialog save() {
		Dialog before = ShadowDialog.getLatestDialog();
		editor.findViewById(R.id.btSave).performClick();
		Dialog after = ShadowDialog.getLatestDialog();
		return after != before && after != null && after.isShowing() ? after : null;
	}

	/**
	 * Answers the music pick the editor has just started (ActivitySelectAudio, e.g. after R.id.radio_custom
	 * in the sound dialog): opens that screen; with a song (one {@link MediaHost#register}ed) taps its row,
	 * sets the start (ms) on its seek bar and presses Done; with null presses its Back. Hands the screen's
	 * result to the editor.
	 */
	public void music(String song, int startMs) {
		Intent toSongs = started(editor);
		ActivitySelectAudio songs = Robolectric.buildActivity(ActivitySelectAudio.class, toSongs).setup().get();
		if (song == null) {
			songs.findViewById(R.id.btnBack).performClick();
		} else {
			ListView list = songs.findViewById(R.id.audioList);
			for (int i = 0; i < list.getCount(); i++)
				if (song.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("path")))
					list.performItemClick(null, i, i);
			((SeekBar) songs.findViewById(R.id.musicSeekBar)).setProgress(startMs);
			songs.findViewById(R.id.btnDone).performClick();
		}
		shadowOf(editor).receiveResult(toSongs, shadowOf(songs).getResultCode(), shadowOf(songs).getResultIntent());
	}

	/**
	 * Hands the finished editor's result (whatever it set; RESULT_CANCELED if none, as after its Back) to
	 * MainActivity; returns the intent of the activity MainActivity then started, or null.
	 */
	public Intent back() {
		if (!editor.isFinishing())
			throw new AssertionError("the editor has not finished");
		shadowOf(home).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
		return started(home);
	}

	/**
	 * After the editor has finished with its result (e.g. OK in the sound dialog): hands that result to
	 * MainActivity, opens the progress screen MainActivity then starts ({@link #progress}), and runs the
	 * service the editor started, on the test thread, to its end. Returns the output path (also
	 * {@link #output}). Fails if the editor started no service or MainActivity no progress screen.
	 */
	public String export() throws Exception {
		create(openProgress()).handleIntent();
		idle();
		return output = AppFlags.strname;
	}

	/**
	 * As {@link #export()}, but the service runs on a new thread, started and returned here, so that
	 * the test can act on the progress screen meanwhile (Cancel: R.id.nbtnCancel). Join it; the output
	 * path is in AppFlags.strname once the service has chosen it.
	 */
	public Thread exportInBackground() throws Exception {
		final Intent intent = openProgress();
		final IntentService service = create(intent).get();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
						ReflectionHelpers.ClassParameter.from(Intent.class, intent));
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * Waits (up to 20 s, running the main looper) until the progress screen's button reads "Result",
	 * presses it, and opens (setup()) the creations screen it starts; returns that screen (also
	 * {@link #creations}), or null if it started none.
	 */
	public Activity result() throws Exception {
		Button button = progress.findViewById(R.id.nbtnCancel);
		for (long end = System.currentTimeMillis() + 20000; !"Result".equals(button.getText().toString())
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			idle();
		}
		if (!"Result".equals(button.getText().toString()))
			throw new AssertionError("progress screen shows " + button.getText());
		button.performClick();
		return open(progress);
	}

	/** Taps a home creations button (id as in the class comment) and opens the screen it starts. */
	public Activity creations(int button) throws Exception {
		home.findViewById(button).performClick();
		return open(home);
	}

	/** The texts of every row in a creations screen's grid (R.id.simpleListview): file names among them. */
	public static List<String> listed(Activity creations) {
		idle();
		List<String> texts = new ArrayList<>();
		AdapterView<?> grid = creations.findViewById(R.id.simpleListview);
		if (grid.getAdapter() != null)
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				texts(grid.getAdapter().getView(i, null, grid), texts);
		return texts;
	}

	/** For @After: ends the progress screen's thread and waits for the editor's frame-count thread. */
	public void end() throws Exception {
		AppFlags.isVideoConversionProgress = false;
		if (editor != null) {
			try {
				Thread frames = ReflectionHelpers.getField(editor, "GetFrameTh");
				if (frames != null)
					frames.join(60000);
			} catch (RuntimeException noSuchField) {
			}
		}
	}

	/**
	 * A media file's lengths read back with JavaCV: {picture seconds (frames counted / frame rate; 0
	 * without a video stream), sound seconds (samples decoded / sample rate; -1 without a sound stream)}.
	 */
	public static double[] lengths(String path) throws Exception {
		FFmpegFrameGrabber g = new FFmpegFrameGrabber(path);
		g.start();
		int pictures = 0;
		long samples = 0;
		for (Frame f; (f = g.grab()) != null;) {
			if (f.image != null)
				pictures++;
			if (f.samples != null)
				samples += f.samples[0].limit() / (f.samples.length > 1 ? 1 : Math.max(1, f.audioChannels));
		}
		double[] out = { g.hasVideo() ? pictures / g.getFrameRate() : 0,
				g.hasAudio() ? samples / (double) g.getSampleRate() : -1 };
		g.stop();
		g.release();
		return out;
	}

	/** Runs the main looper's due tasks (posts from background threads included). */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent openProgress() throws Exception {
		service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service == null)
			throw new AssertionError("the editor started no service");
		Intent next = back();
		if (next == null || !next.getComponent().getClassName().equals(ActivityProgressShow.class.getName()))
			throw new AssertionError("MainActivity opened no progress screen");
		progress = Robolectric.buildActivity(ActivityProgressShow.class, next).setup().get();
		return service;
	}

	private static IntentServiceController<? extends IntentService> create(Intent service) throws Exception {
		Class<? extends IntentService> type = Class.forName(service.getComponent().getClassName())
				.asSubclass(IntentService.class);
		return Robolectric.buildIntentService(type, service).create();
	}

	private Activity open(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		creations = null;
		if (next == null)
			return null;
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		creations = Robolectric.buildActivity(type, next).setup().get();
		idle();
		return creations;
	}

	/** The intent of the last activity started for a result from this one; null if none. */
	private static Intent started(Activity from) {
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		return r == null ? null : r.intent;
	}

	private static void drag(View bar, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
	}

	/** Taps the grid cell whose text view {@code id} reads {@code name}: its image's frame or the image. */
	private static void tap(GridView grid, int id, String name, boolean frame) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			TextView text = cell.findViewById(id);
			if (text != null && name.equals(text.getText().toString())) {
				View image = cell.findViewById(frame ? R.id.imageViewFromMediaChooserBucketRowView
						: R.id.imageViewFromMediaChooserGridItemRowView);
				(frame ? (View) image.getParent() : image).performClick();
				return;
			}
		}
		throw new AssertionError("the gallery shows no " + name);
	}

	private static void prepareVideoViews(View view, String clip) throws Exception {
		if (view instanceof VideoView) {
			MediaPlayer.OnPreparedListener listener = shadowOf((VideoView) view).getOnPreparedListener();
			if (listener != null) {
				MediaPlayer player = new MediaPlayer();
				player.setDataSource(clip);
				player.prepare();
				listener.onPrepared(player);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				prepareVideoViews(((ViewGroup) view).getChildAt(i), clip);
		}
	}

	private static void texts(View view, List<String> out) {
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
