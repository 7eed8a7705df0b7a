package com.zaldefen.video.slow.fast.motion.mycreations.audioimage.audio.files;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.fenrevel.videoeditornew.AppFlags;

import java.util.ArrayList;

/**
 * The audio files that ServiceAudioProcessing writes to CE_VideoEditor/MyAudio, as the media
 * store lists them.
 */
public class UtilFunctions {

	public static ArrayList<MediaItem> SONGS_LIST = new ArrayList<MediaItem>();

	public static ArrayList<MediaItem> listOfSongs(Context context) {
		return listOfSongs(context, "CE_VideoEditor/MyAudio", MediaItem::new);
	}

	/**
	 * Makes one item for each audio file whose path holds folder and whose size is above 0,
	 * newest first. A null cursor gives an empty list.
	 */
	public static <T extends MediaItem> ArrayList<T> listOfSongs(Context context, String folder, ItemFactory<T> factory) {
		ArrayList<T> list = new ArrayList<T>();
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION },
				MediaStore.Audio.Media.DATA + " like ? AND " + MediaStore.Audio.Media.SIZE + " > ?",
				new String[] { "%" + folder + "%", "0" }, MediaStore.Audio.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list.add(factory.create(cursor.getString(0), cursor.getLong(1)));
			}
			cursor.close();
		}
		return list;
	}

	public interface ItemFactory<T> {
		T create(String path, long duration);
	}

	/**
	 * Milliseconds as m:ss, for example 125000 gives "2:05".
	 */
	public static String getDuration(long duration) {
		return AppFlags.getTimeForTrackFormat((int) duration, false);
	}
}
