package com.zaldefen.video.slow.fast.motion.videotoaudioextractor;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerMp3;

/**
 * Trim screen for one clip of the videos-to-audio list. It shows the clip and its range bar as
 * ActivityTrimmerMp3 does, but Save adds the range to AppFlags.VIDEO_DETAILS_LIST_AUDIO, or
 * rewrites the entry at listIndex in edit mode, as ActivityTrimmerMerge does for its list.
 */
public class ActivityTrimmerNew extends ActivityTrimmerMp3 {

	private int minCutTime = 1000;
	boolean editModeVal = false;
	int editListPos = 0;
	public long totalVidTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		editModeVal = getIntent().getBooleanExtra("editMode", false);
		// The default index equals the list size, which matches no entry, so in add mode the total
		// below counts every existing clip.
		editListPos = getIntent().getIntExtra("listIndex", AppFlags.VIDEO_DETAILS_LIST_AUDIO.size());

		// In edit mode the clip being edited is left out, so its old range is not counted together
		// with the new range when checking the limit.
		totalVidTime = 0;
		for (int i = 0; i < AppFlags.VIDEO_DETAILS_LIST_AUDIO.size(); i++) {
			if (i != editListPos)
				totalVidTime += AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(i).getEndTime()
						- AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(i).getStartTime();
		}
	}

	/**
	 * Runs once the clip's length is known, with the whole clip selected. Edit mode restores the
	 * saved range before the bar is built.
	 */
	@Override
	public void VideoSeekBar() {
		if (editModeVal) {
			startTime = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(editListPos).getStartTime();
			endTime = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(editListPos).getEndTime();
		}
		super.VideoSeekBar();
	}

	@Override
	public void generateVideo(View view) {
		if (totalVidTime + (endTime - startTime) > AppFlags.maxlimit) {
			Toast.makeText(this, "Video limit reached. Maximum video limit is 1 hr. Please reselect.",
					Toast.LENGTH_LONG).show();
		} else if (minCutTime > (endTime - startTime)) {
			Toast.makeText(this, "Video should be more than 1 second.Try Again", Toast.LENGTH_LONG).show();
		} else if (!checkVideoContainsAudio(videoPath)) {
			// The audio service copies only sound, with the first segment's channel count.
			noAudio_dialog();
		} else {
			if (editModeVal) {
				AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(editListPos).setStartTime(startTime);
				AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(editListPos).setEndTime(endTime);
			} else {
				// The entry id is the current time in milliseconds, as a string.
				AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails("" + System.currentTimeMillis(),
						videoPath, startTime, endTime, true));
			}
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// When the list is empty, the list screen is closed as well, if it is still referenced.
		if (AppFlags.VIDEO_DETAILS_LIST_AUDIO.size() < 1 && ActivitySelectedVideoList.navigation != null) {
			ActivitySelectedVideoList.navigation.finish();
		}
		super.onBackPressed();
	}
}
