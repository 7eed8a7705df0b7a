/*
 * Shows each entry of the segment list as a row with its name, path, a Glide thumbnail and a
 * "start - end | length" time line. Rows are recycled through a ViewHolder kept in the view tag.
 * The edit icon opens ActivityTrimmerNew in edit mode for that row's index through
 * ActivitySelectedVideoList.navigation. The delete icon asks for confirmation, removes the entry
 * from AppFlags.VIDEO_DETAILS_LIST_AUDIO, and posts to the activity's handler, which replaces this
 * adapter with a new one.
 */
package com.zaldefen.video.slow.fast.motion.videotoaudioextractor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.R;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<VideoSegmentsDetails> {

	/**
	 * The same list object handed to the ArrayAdapter superclass, so removals made directly on the
	 * shared list change what this adapter reads.
	 */
	ArrayList<VideoSegmentsDetails> segmentList;
	Context context;
	LayoutInflater inflator;
	PopupWindow popupWindowCustom;
	String[] popUpContents;

	public CustomAdapter(Context context, int textViewResourceId, ArrayList<VideoSegmentsDetails> segmentList) {
		super(context, textViewResourceId, segmentList);
		this.segmentList = segmentList;
		this.context = context;
		this.inflator = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View myView = convertView;
		final ViewHolder holder;

		// A recycled row is reused only when it is a LinearLayout; its holder then comes back from
		// the tag instead of repeated findViewById calls.
		if ((convertView == null) || !(convertView instanceof LinearLayout)) {
			myView = inflator.inflate(R.layout.adaptor_videolist_item, parent, false);
			holder = new ViewHolder();
			holder.textViewSegmentName = (TextView) myView.findViewById(R.id.videoName);
			holder.textViewVideoPath = (TextView) myView.findViewById(R.id.videoPath);
			holder.textViewDuration = (TextView) myView.findViewById(R.id.videoDur);
			holder.videoImage = (ImageView) myView.findViewById(R.id.imageView1);
			holder.videoImage.setPadding(5, 5, 5, 5);
			holder.imgEdit = (ImageView) myView.findViewById(R.id.imgEdit);
			holder.imgDelete = (ImageView) myView.findViewById(R.id.imgDelete);

			myView.setTag(holder);
		} else {
			holder = (ViewHolder) myView.getTag();
		}
		VideoSegmentsDetails detail = segmentList.get(position);
		// The times are cast to int and formatted, e.g. start 5000 and end 70000 give "00:05 -
		// 01:10 | 01:05".
		holder.textViewDuration.setText(getTimeForTrackFormat((int) detail.getStartTime(), true) + " - " + getTimeForTrackFormat((int) detail.getEndTime(), true)
				+ " | " + getTimeForTrackFormat((int) (detail.getEndTime() - detail.getStartTime()), true));
		holder.textViewSegmentName.setText(detail.getSegmentName());
		holder.textViewVideoPath.setText(detail.getVideoPath());

		// The thumbnail is loaded from the file path; the default video drawable shows while it
		// loads and if loading fails.
		Glide.with(context).load(detail.getVideoPath().toString()).placeholder(R.drawable.video_default).error(R.drawable.video_default).into(holder.videoImage);

		// Edit tag carries "path##index"; delete tag carries the list index.
		holder.imgEdit.setTag(detail.getVideoPath() + "##" + position);
		holder.imgDelete.setTag(detail.getVideoPath());
		// This second setTag replaces the path set just above, so the delete icon's tag ends up as
		// the index string that the delete listener parses.
		holder.imgDelete.setTag(position + "");
		buttonEffect(holder.imgEdit);
		buttonEffect(holder.imgDelete);

		holder.imgEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon is looked up again through the row's parent, and its tag is split to
				// recover the path and the index after "##".
				ImageView im = (ImageView) ((View) v.getParent()).findViewById(R.id.imgEdit);
				String[] st = im.getTag().toString().split("##");
				String FilePath = st[0];

				int pos = Integer.parseInt(st[1]);

				Intent trimmer = new Intent(context, ActivityTrimmerNew.class);
				trimmer.putExtra("videouripath", FilePath);
				trimmer.putExtra("editMode", true);
				trimmer.putExtra("listIndex", pos);
				// The result reaches the activity's onActivityResult under RESULT_TRIMMER_ACTIVITY,
				// which rebuilds the list.
				ActivitySelectedVideoList.navigation.startActivityForResult(trimmer, ActivitySelectedVideoList.RESULT_TRIMMER_ACTIVITY);
			}
		});

		holder.imgDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageView im = (ImageView) ((View) v.getParent()).findViewById(R.id.imgDelete);
				// The index parsed from the tag is the row position captured when this row was
				// last bound.
				alertForDelete(Integer.parseInt(im.getTag().toString()));
			}
		});

		return myView;
	}

	/**
	 * Works like the activity's press effect, except that ACTION_SCROLL also clears the filter.
	 */
	private void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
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
	 * On OK, the entry at pos is removed from the shared list and the activity's handler is told
	 * to rebuild the adapter; Cancel leaves the list unchanged.
	 */
	public void alertForDelete(final int pos) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle("Delete");
		alertDialog.setMessage("Do you want to delete this segment");
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AppFlags.VIDEO_DETAILS_LIST_AUDIO.remove(pos);
				ActivitySelectedVideoList.navigation.handler.sendEmptyMessage(0);
			}
		});

		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		alertDialog.create().show();
	}

	/**
	 * Same minute and second formatting as ActivitySelectedVideoList.getTimeForTrackFormat, kept
	 * as an instance method of the adapter.
	 */
	public String getTimeForTrackFormat(int timeInMills, boolean display2DigitsInMinsSection) {

		int minutes = timeInMills / 60000;
		int seconds = (int) (timeInMills - minutes * 60L * 1000L) / 1000;

		String result = "";

		if (display2DigitsInMinsSection && minutes < 10) {
			result = result + "0";
		}

		result = result + minutes + ":";

		if (seconds < 10) {
			result = result + "0";
			result = result + seconds;
		} else {
			result = result + seconds;
		}

		return result;

	}

	/**
	 * Caches a row's child views; it is stored as the row's tag so that recycled rows skip the
	 * lookups.
	 */
	private class ViewHolder {
		ImageView videoImage, imgEdit, imgDelete;
		TextView textViewSegmentName;
		TextView textViewDuration;
		TextView textViewVideoPath;
	}

}
