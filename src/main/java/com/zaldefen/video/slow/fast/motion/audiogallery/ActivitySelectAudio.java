/*
 * Reads the device's audio from the media store into rows shown by a SimpleAdapter, and keeps at
 * most one MediaPlayer, for the tapped song. Tapping a row releases any earlier player, prepares a
 * new one and sets the SeekBar's max to its duration, so the bar's progress is a start time in
 * milliseconds. Play seeks to that progress before starting, and dragging the bar during playback
 * seeks as well. selectedPath is set only after a player prepares, and Done refuses until it is
 * set. The player is paused in onPause and released in onDestroy.
 */
package com.zaldefen.video.slow.fast.motion.audiogallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the device's audio from MediaStore.Audio, newest first. A tapped song opens a SeekBar over
 * it for the point where the music starts; Done returns RESULT_OK with "path" (the file's path)
 * and "minTime" (the start in ms). Back returns RESULT_CANCELED.
 */
public class ActivitySelectAudio extends Activity implements SeekBar.OnSeekBarChangeListener {

	ListView audiolist;
	TextView emptyText, txtSongName, txtStartPos;
	LinearLayout musicLayout;
	SeekBar musicSeekBar;
	Button btnPlay, btnDone;
	MediaPlayer mediaPlayer;
	String selectedPath = null;
	List<Map<String, String>> audioRows = new ArrayList<Map<String, String>>();
	/**
	 * Order matters: initAudio reads DATA, DISPLAY_NAME and DURATION by index 1, 2 and 3, so
	 * reordering this array breaks those reads.
	 */
	String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_audio);

		audiolist = (ListView) findViewById(R.id.audioList);
		emptyText = (TextView) findViewById(R.id.emptyText);
		musicLayout = (LinearLayout) findViewById(R.id.musicLayout);
		txtSongName = (TextView) findViewById(R.id.txtSongName);
		txtStartPos = (TextView) findViewById(R.id.txtStartPos);
		musicSeekBar = (SeekBar) findViewById(R.id.musicSeekBar);
		musicSeekBar.setOnSeekBarChangeListener(this);
		btnPlay = (Button) findViewById(R.id.btnPlayAudio);
		btnDone = (Button) findViewById(R.id.btnDone);

		// Stays hidden until selectAudio has a prepared song to show it for.
		musicLayout.setVisibility(View.GONE);

		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performPlayClick();
			}
		});

		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedPath == null) {
					Toast.makeText(ActivitySelectAudio.this, "Pl. Select a song.", Toast.LENGTH_LONG).show();
					return;
				}
				Intent data = new Intent();
				data.putExtra("path", selectedPath);
				// Progress is in milliseconds because selectAudio set the bar's max to the
				// player's duration; for example 30000 means start at 0:30.
				data.putExtra("minTime", musicSeekBar.getProgress());
				setResult(RESULT_OK, data);
				finish();
			}
		});

		audiolist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectAudio(position);
			}
		});

		initAudio();
	}

	private void initAudio() {
		audioRows.clear();

		Cursor audioCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
				null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
		if (audioCursor != null) {
			while (audioCursor.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("path", audioCursor.getString(1));
				row.put("name", audioCursor.getString(2));
				// The DURATION column is in milliseconds; the keys name and duration must match
				// the adapter's from-array below.
				row.put("duration", AppFlags.getTimeForTrackFormat(audioCursor.getInt(3), true));
				audioRows.add(row);
			}
			audioCursor.close();
		}

		audiolist.setAdapter(new SimpleAdapter(this, audioRows, R.layout.adaptor_audio_item,
				new String[] { "name", "duration" }, new int[] { R.id.audioName, R.id.audioDuration }));

		// With no audio on the device only the empty text shows.
		if (audioRows.size() < 1) {
			audiolist.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
		} else {
			audiolist.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the tapped song in a fresh player and shows the start-point bar over its length, at 0.
	 */
	private void selectAudio(int position) {
		// Releasing first keeps a single player; without it each tap would leave the previous
		// player unreleased.
		releasePlayer();
		String path = audioRows.get(position).get("path");
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		} catch (Exception e) {
			// Any exception from setDataSource or prepare lands here; the new player is released
			// and the bar and labels are left as they were.
			releasePlayer();
			Toast.makeText(this, "Selected audio not supported.", Toast.LENGTH_LONG).show();
			return;
		}
		selectedPath = path;
		txtSongName.setText(audioRows.get(position).get("name"));
		// For example, a 3:20 song gives a max of 200000.
		musicSeekBar.setMax(mediaPlayer.getDuration());
		musicSeekBar.setProgress(0);
		txtStartPos.setText(AppFlags.getTimeForTrackFormat(0, true));
		btnPlay.setText("Play");
		musicLayout.setVisibility(View.VISIBLE);
	}

	/** Plays from the chosen start point; a second tap stops. */
	private void performPlayClick() {
		// Does nothing before a song has been prepared.
		if (mediaPlayer == null)
			return;
		if (mediaPlayer.isPlaying()) {
			// Pause rather than stop, so the player stays prepared for the next seekTo and start.
			mediaPlayer.pause();
			btnPlay.setText("Play");
		} else {
			mediaPlayer.seekTo(musicSeekBar.getProgress());
			mediaPlayer.start();
			btnPlay.setText("Stop");
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		txtStartPos.setText(AppFlags.getTimeForTrackFormat(progress, true));
		// Only user drags during playback seek; the setProgress(0) in selectAudio comes with
		// fromUser false and just updates the label.
		if (fromUser && mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onPause() {
		// Pausing on leave keeps the sound from playing behind another screen; the button label
		// resets so the next tap plays.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			btnPlay.setText("Play");
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Frees the player however the screen ends, by Done, back or the system.
		releasePlayer();
		super.onDestroy();
	}

	public void actFinish(View v) {
		finish();
	}
}
