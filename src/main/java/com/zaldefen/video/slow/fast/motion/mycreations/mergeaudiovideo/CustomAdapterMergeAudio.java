/*
 * Binds audio files to single-column rows showing a fixed music icon, file name, duration and
 * size, with play, delete, share and more-options buttons. Each bind stores the file path in every
 * button's tag, and the click handlers read it back from the row before acting. Play opens a
 * viewer; delete asks first, then removes the MediaStore row and the file, rescans the path and
 * signals the activity's static handler. Share resolves a MediaStore content Uri, and more-options
 * offers ringtone choices, where the default ringtone path copies the file to a fixed location and
 * registers it. The static grid and activityContext of ActivityMergeVideoAudioCreations are shared
 * with the video adapter.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.videoeditornew.Settings;
import com.zaldefen.video.slow.fast.motion.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CustomAdapterMergeAudio extends ArrayAdapter<MediaItemMergeAudio> {

	ArrayList<MediaItemMergeAudio> listOfSongs;
	Context context;
	LayoutInflater inflator;
	Settings settings;

	private class ViewHolder {
		TextView textViewSongName, textViewSize, textViewDuration;
		ImageView audioImage;

		ImageView imgDelete, imgPlay, imgShare, imgMoreOpt;
	}

	PopupWindow popupWindowCustom;
	String[] popUpContents;

	public CustomAdapterMergeAudio(Context context, int textViewResourceId, ArrayList<MediaItemMergeAudio> _listOfSongs) {
		super(context, textViewResourceId, _listOfSongs);
		this.listOfSongs = _listOfSongs;
		this.context = context;
		this.inflator = LayoutInflater.from(context);

		this.settings = Settings.getSettings(context);

		// Switches the activity's static grid to one column, overriding the two columns set by the
		// video adapter.
		ActivityMergeVideoAudioCreations.imagegridOutput.setNumColumns(1);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Any recycled LinearLayout is reused and its tag is taken as the holder, so every such
		// row must come from this inflation.
		if (convertView == null || !(convertView instanceof LinearLayout)) {
			convertView = inflator.inflate(R.layout.adaptor_videolistitem, parent, false);
			holder = new ViewHolder();
			holder.textViewSongName = (TextView) convertView.findViewById(R.id.videoName);
			// The duration is written to the view with id videoSize and the file size to the view
			// with id videoDur.
			holder.textViewDuration = (TextView) convertView.findViewById(R.id.videoSize);
			holder.textViewSize = (TextView) convertView.findViewById(R.id.videoDur);
			holder.audioImage = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.audioImage.setPadding(5, 5, 5, 5);
			holder.imgPlay = (ImageView) convertView.findViewById(R.id.imgPlay);

			holder.imgDelete = (ImageView) convertView.findViewById(R.id.imgDelete);
			holder.imgShare = (ImageView) convertView.findViewById(R.id.imgshare);
			holder.imgMoreOpt = (ImageView) convertView.findViewById(R.id.imgMore);

			// The icon is set only at inflation because it is the same for every row.
			holder.audioImage.setImageResource(R.drawable.music50);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MediaItemMergeAudio detail = listOfSongs.get(position);
		holder.textViewDuration.setText(UtilFunctionsMergeAudio.getDuration(detail.getDuration()));

		try {
			File file = new File(detail.getPath());
			holder.textViewSongName.setText(file.getName());
			// A missing file reports length 0 and shows 0 Byte; only an exception, such as a null
			// path, shows 0 byte.
			holder.textViewSize.setText(setBytes(file.length()));
		} catch (Exception e) {
			holder.textViewSize.setText("0 byte");
		}

		// The path rides in each button's tag, so the handlers need no position; it is rewritten
		// on every bind, so a recycled row acts on its current item.
		holder.imgMoreOpt.setTag(detail.getPath());
		holder.imgPlay.setTag(detail.getPath());
		holder.imgDelete.setTag(detail.getPath());
		holder.imgShare.setTag(detail.getPath());

		// Each call installs a fresh touch listener, replacing the one from the previous bind.
		buttonEffect(holder.imgMoreOpt);
		buttonEffect(holder.imgPlay);
		buttonEffect(holder.imgDelete);
		buttonEffect(holder.imgShare);

		holder.imgMoreOpt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is looked up again through its parent row, so that direct parent must
				// contain the id; the tag read back is the path stored above.
				View vwParentRow = (View) v.getParent();
				ImageView btnChild = (ImageView) vwParentRow.findViewById(R.id.imgMore);
				final String FilePath = btnChild.getTag().toString();

				ContextMenuList(FilePath);
			}
		});

		holder.imgPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View vwParentRow = (View) v.getParent();
				ImageView btnChild = (ImageView) vwParentRow.findViewById(R.id.imgPlay);
				String FilePath = btnChild.getTag().toString();
				Uri u = Uri.fromFile(new File(FilePath));
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(u, "audio/*");
				// When no app can open audio, the tap does nothing.
				try {
					context.startActivity(i);
				} catch (ActivityNotFoundException ex) {
				}
			}
		});

		holder.imgDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View vwParentRow = (View) v.getParent();
				ImageView btnChild = (ImageView) vwParentRow.findViewById(R.id.imgDelete);
				String FilePath = btnChild.getTag().toString();
				alertForDelete(FilePath);

			}
		});

		holder.imgShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View vwParentRow = (View) v.getParent();
				ImageView btnChild = (ImageView) vwParentRow.findViewById(R.id.imgshare);
				final String FilePath = btnChild.getTag().toString();

				shareVideo(FilePath);
			}
		});

		return convertView;
	}

	/**
	 * ACTION_DOWN sets a fixed color filter on the background; ACTION_UP and ACTION_CANCEL fall
	 * through to the ACTION_SCROLL case, which clears it. Returning false still lets the click
	 * fire.
	 */
	private void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				}
				case MotionEvent.ACTION_UP: {
				}
				case MotionEvent.ACTION_CANCEL: {
				}
				case MotionEvent.ACTION_SCROLL: {
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}
				}
				return false;
			}
		});
	}

	/**
	 * Item 0 copies the file and makes it the default ringtone. Item 1 is handed to the activity's
	 * static activityContext reference.
	 */
	public void ContextMenuList(final String FilePath) {
		final CharSequence[] items = { "Set Default Ringtone", "Set Contact Ringtone" };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					setRingtone(FilePath, 0);

				} else if (item == 1) {

					ActivityMergeVideoAudioCreations.activityContext.setContactRingtone(FilePath);

				}

			}
		});
		builder.create().show();
	}

	public void shareVideo(final String FilePath) {

		// Posted to a Handler on the calling thread, so the MediaStore query and the chooser run
		// after the click handler returns.
		new Handler().post(new Runnable() {
			@Override
			public void run() {

				String newPath = getAudioContentUriFromFilePath(
						context, FilePath);

				Intent share = new Intent(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_SUBJECT, "VideoEditor");
				share.setType("audio/mp3");

				// The content Uri from MediaStore is used when a row matches the path; otherwise a
				// file Uri of the same path is sent.
				share.putExtra(Intent.EXTRA_STREAM, newPath == null ? Uri.fromFile(new File(FilePath)) : Uri.parse(newPath));
				try {
					context
							.startActivity(Intent.createChooser(share,
									"Upload audio via:"));
				} catch (ActivityNotFoundException ex) {
				}
			}
		});

	}

	/**
	 * Finds the MediaStore audio row whose DATA column matches filePath, using LIKE so '%' and '_'
	 * act as wildcards, and returns its content Uri string, or null when there is no row.
	 */
	public static String getAudioContentUriFromFilePath(Context ctx,
			String filePath) {
		ContentResolver contentResolver = ctx.getContentResolver();

		String audioUriStr = null;
		 Uri audiosUri = MediaStore.Audio.Media
				 .getContentUri(MediaStore.VOLUME_EXTERNAL);

		String[] projection = { MediaStore.Audio.AudioColumns._ID };

		Cursor cursor = contentResolver.query(audiosUri, projection,
				MediaStore.Audio.AudioColumns.DATA + " LIKE ?",
				new String[] { filePath }, null);
		// A null or empty cursor leaves found false and the id at -1, so null is returned.
		boolean found = cursor != null && cursor.moveToFirst();

		int columnIndex = found ? cursor.getColumnIndex(projection[0]) : -1;
		// you now have the ID of the audio you are looking for, or -1 when no row matches.
		long audioId = found ? cursor.getLong(columnIndex) : -1L;
		if (cursor != null) cursor.close();

		if (audioId != -1L) {
			audioUriStr = audiosUri.toString() + "/" + audioId;
			// so the audioUriStr look like: content://media/external/audio/media/<id>
		}
		return audioUriStr;
	}

	/**
	 * OK deletes the file and then rescans its path; Cancel only closes the dialog.
	 */
	public void alertForDelete(final String FilePath) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		// Setting Dialog Title
		alertDialog.setTitle("Delete");

		// Setting Dialog Message
		alertDialog.setMessage("Do you want to delete this audio");

		// On pressing OK button
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				deleteFileFromSDCard(FilePath);

				// The scan is requested from a new thread; when it completes, message 0 is sent to
				// the activity's static handler.
				new Thread(new Runnable() {

					@Override
					public void run() {
						MediaScannerConnection.scanFile(context, new String[]{FilePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								ActivityMergeVideoAudioCreations.handler.sendEmptyMessage(0);
							}
						});
					}
				}).start();

			}
		});

		// on pressing cancel button
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		alertDialog.create().show();
	}

	private void deleteFileFromSDCard(String FilePath) {
		// Removes the MediaStore rows whose DATA equals the path exactly, then deletes the file if
		// it still exists.
		context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { FilePath });

		File f = new File(FilePath);
		if (f != null && f.exists()) {
			f.delete();
		}
	}

	/**
	 * If the source is missing, this returns false without creating dst. A copy error also returns
	 * false, so callers can tell whether dst was written.
	 */
	private boolean copyFile(File src, File dst) {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			if (!src.exists()) {
				return false;
			}

			// FileOutputStream creates dst or truncates it, so an earlier copy is overwritten.
			inChannel = (new FileInputStream(src)).getChannel();
			outChannel = (new FileOutputStream(dst)).getChannel();
			if (outChannel != null && inChannel != null) {
				// Copies inChannel.size() bytes into dst starting at position 0.
				outChannel.transferFrom(inChannel, 0L, inChannel.size());
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (inChannel != null) {
				try {
					inChannel.close();
					if (outChannel != null) {
						outChannel.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Every call copies to the same file, <external storage>/media/ringtone/myRingTone.mp3,
	 * replacing the previous copy and its MediaStore row; if the copy fails, nothing more is done.
	 * It then inserts a new MediaStore row flagged as ringtone, notification and alarm, and makes
	 * that row the default ringtone.
	 */
	@SuppressWarnings({"resource", "deprecation"})
	public void setRingtone(String filePath, int pos) {

		File ringtoneDir;

		/**
		 * set Default ringtone
		 */

		ringtoneDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/ringtone");
		// Creates the folder and any missing parents; an existing folder is left as is.
		ringtoneDir.mkdirs();

		File src = new File(filePath);
		File dest = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/ringtone" + "/myRingTone.mp3");

		Uri sourceSoundUri = Uri.parse(filePath);

		// The row for the fixed destination path is deleted before copying, so the insert below
		// leaves one row for that path.
		context.getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(dest.getAbsolutePath()),
				MediaStore.MediaColumns.DATA + "=?", new String[] { dest.getAbsolutePath() });
		if (!copyFile(src, dest)) {
			return;
		}

		File ringtoneFile = new File(dest.getAbsolutePath());

		ContentResolver mCr = context.getContentResolver();
		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, "My Ringtone");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		// The size is read after the copy, so it is the copied file's length.
		values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
		// Inserts into the audio table chosen for that path; the returned Uri names the new row
		// and is what becomes the default.
		Uri newUri = mCr.insert(uri, values);

		// Without permission to write system settings this call throws; the catch then skips the
		// toast and the default ringtone stays unchanged.
		try {
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);

			Toast.makeText(context, "Rigntone set!", Toast.LENGTH_SHORT).show();

		} catch (Throwable t) {
		}

	}

	/**
	 * Same formatting as the video adapter: for example 1048576 gives 1 MB and 1572864 gives 1.50
	 * MB.
	 */
	public String setBytes(long size_file) {
		String ret_str = "";
		DecimalFormat df = new DecimalFormat("0.00");
		float c;

		if (size_file < 1024) {
			ret_str = size_file + " Byte";
		} else if (size_file < 1048576) {
			if (size_file == 1024) {
				ret_str = "1 KB";
			} else {
				c = (float) (size_file / 1024.0);
				ret_str = df.format(c) + " KB";
			}
		} else if (size_file < 1073741824) {
			if (size_file == 1048576) {
				ret_str = "1 MB";
			} else {
				c = (float) (size_file / 1048576.0);
				ret_str = df.format(c) + " MB";
			}
		} else {
			if (size_file == 1073741824) {
				ret_str = "1 GB";
			} else {
				c = (float) (size_file / 1073741824.0);
				ret_str = df.format(c) + " GB";
			}
		}
		return ret_str;
	}

	// Projection array.
	String[] proj = new String[] { MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
			MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_ADDED };

}
