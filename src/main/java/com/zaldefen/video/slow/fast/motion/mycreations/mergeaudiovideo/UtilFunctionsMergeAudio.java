/*
 * Lists the merge-audio files by giving UtilFunctions.listOfSongs another folder and item factory,
 * so the results come back as MediaItemMergeAudio items, newest first, each with a size above
 * zero.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo;

import android.content.Context;

import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.audio.files.UtilFunctions;

import java.util.ArrayList;

/**
 * The audio files that ServiceAudioProcessingMerge writes to CE_VideoEditor/MyMergeAudios,
 * through the same query as UtilFunctions.
 */
public class UtilFunctionsMergeAudio {

	public static ArrayList<MediaItemMergeAudio> SONGS_LIST = new ArrayList<MediaItemMergeAudio>();

	public static ArrayList<MediaItemMergeAudio> listOfSongs(Context context) {
		// The folder is matched as a substring anywhere in each file's path.
		return UtilFunctions.listOfSongs(context, "CE_VideoEditor/MyMergeAudios", MediaItemMergeAudio::new);
	}

	public static String getDuration(long duration) {
		return UtilFunctions.getDuration(duration);
	}
}
