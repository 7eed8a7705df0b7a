/*
 * Renders each VideoSegmentsDetailsMerge of the given list as a row with a thumbnail, name, path,
 * time range and output-type label. The list it holds is the shared AppFlags.VIDEO_DETAILS_LIST
 * passed in by the merge screen. Edit and delete icons carry their data in view tags. Edit opens
 * the trimmer in edit mode through the screen's static navigation field. Delete asks for
 * confirmation, removes the entry from the shared list and posts to the screen's handler, which
 * builds a fresh adapter.
 */
package com.zaldefen.video.slow.fast.motion.mergevideo;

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

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CustomAdapterMerge extends ArrayAdapter<VideoSegmentsDetailsMerge>
{
	/**
	 * Holds the same list object given to the constructor, so getView reads the live shared list.
	 */
	ArrayList<VideoSegmentsDetailsMerge> segmentList;
	
	Context context;
	PopupWindow popupWindowCustom;
	String[] popUpContents;

	LayoutInflater inflator;

	public CustomAdapterMerge(Context context, int textviewid, ArrayList<VideoSegmentsDetailsMerge> list)
	{
		super(context, textviewid, list);
		segmentList = list;

		this.context = context;
		inflator = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		View myView = convertView;
		ViewHolder holder;
		// A recycled row is reused only when it is a LinearLayout, and its ViewHolder is taken
		// from its tag; otherwise a new row is inflated and its holder attached.
		if (convertView != null && convertView instanceof LinearLayout)
		{

			holder = (ViewHolder) myView.getTag();

		}
		else
		{

			myView = inflator.inflate(R.layout.adaptor_videolistitem_merge, parent, false);
			holder = new ViewHolder();

			holder.textViewSegmentName = (TextView) myView.findViewById(R.id.videoName);
			holder.textViewVideoPath = (TextView) myView.findViewById(R.id.videoPath);
			holder.textViewSqType = (TextView) myView.findViewById(R.id.videoSqType);
			holder.textViewDuration = (TextView) myView.findViewById(R.id.videoDur);
			holder.videoImage = (ImageView) myView.findViewById(R.id.imageView1);
			holder.videoImage.setPadding(5, 5, 5, 5);
			holder.imgEdit = (ImageView) myView.findViewById(R.id.imgEdit);
			holder.imgDelete = (ImageView) myView.findViewById(R.id.imgDelete);

			myView.setTag(holder);

		}

		VideoSegmentsDetailsMerge detail = segmentList.get(position);
		// Start and end are cast to int milliseconds. For example, start 5000 and end 65000 show
		// "00:05 - 01:05 | 01:00".
		holder.textViewDuration.setText(getTimeForTrackFormat((int) detail.getStartTime(),true)+" - "+
				getTimeForTrackFormat((int) detail.getEndTime(),true)+" | "+getTimeForTrackFormat((int) (detail.getEndTime()-detail.getStartTime()),true));
		holder.textViewSegmentName.setText(detail.getSegmentName());
		holder.textViewVideoPath.setText(detail.getVideoPath());

		// The same drawable is shown while loading and when the path cannot be loaded.
		Glide.with(context)
				.load(detail.getVideoPath().toString())
				.placeholder(R.drawable.video_default)
				.error(R.drawable.video_default)
				.into(holder.videoImage);
		
		
		
		
		// Output types 0, 1 and 2 map to Fit, Crop Sides and Stretch.
		if (detail.getOutputType() == 0)
		{
			holder.textViewSqType.setText("Fit");
		}
		else if (detail.getOutputType() == 1)
		{
			holder.textViewSqType.setText("Crop Sides");
		}
		else if (detail.getOutputType() == 2)
		{
			holder.textViewSqType.setText("Stretch");
		}

		// The edit click splits this tag on "##". The path must not contain "##", or the index
		// will not be at st[1].
		holder.imgEdit.setTag(detail.getVideoPath()+"##"+position);
		holder.imgDelete.setTag(detail.getVideoPath());
		// This second setTag replaces the path set just above, so the delete tag holds only the
		// position as text, which the delete click parses.
		holder.imgDelete.setTag(position+"");

		buttonEffect(holder.imgEdit);
		buttonEffect(holder.imgDelete);
		
		
		
		holder.imgEdit.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The icon is looked up again in the clicked view's parent, and its tag supplies
				// both the path and the list index.
				final ImageView im=(ImageView)((View)v.getParent()).findViewById(R.id.imgEdit);
				
				String  st[]=im.getTag().toString().split("##");
				String FilePath = st[0];
				int pos=Integer.parseInt(st[1]);
				Intent i = new Intent(context,ActivityTrimmerMerge.class);
				i.putExtra("videouripath", FilePath);
				i.putExtra("editMode", true);
				i.putExtra("listIndex", pos);
				// Started through the screen so the result comes back as RESULT_TRIMMER_ACTIVITY
				// and the list is rebuilt.
				ActivitySelectedVideoListMerge.navigation.startActivityForResult(i,ActivitySelectedVideoListMerge.RESULT_TRIMMER_ACTIVITY);

			}
		});

		holder.imgDelete.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				final ImageView im=(ImageView)((View)v.getParent()).findViewById(R.id.imgDelete);
				// The stored position is parsed back to an int and passed on for confirmation.
				alertForDelete(Integer.parseInt(im.getTag().toString()));

			}
		});

		return myView;
	}
	
	/**
	 * Same press effect as on the screen, but it also clears the filter on ACTION_OUTSIDE;
	 * returning false keeps the click listeners working.
	 */
	private void buttonEffect(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					{
						v.getBackground().setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					{
						v.getBackground().clearColorFilter();
						v.invalidate();
						break;
					}
					case MotionEvent.ACTION_CANCEL : 
		              {
		                 v.getBackground().clearColorFilter();
		                 v.invalidate();
		                 break;
		              }
		              case MotionEvent.ACTION_OUTSIDE : 
		              {
		                  v.getBackground().clearColorFilter();
		                  v.invalidate();
		                  break;
		              }
				}
				return false;
			}
		});
	}


	public void alertForDelete(final int pos) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setTitle("Delete");
		alertDialog.setMessage("Do you want to delete this segment");
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Removing shifts later entries down one place; the handler rebuild recreates the
				// rows so their position tags match again.
				AppFlags.VIDEO_DETAILS_LIST.remove(pos);
				ActivitySelectedVideoListMerge.navigation.handler.sendEmptyMessage(0);

			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		// Showing Alert Message
		alertDialog.create().show();
	}

	/**
	 * Picks a unit by powers of 1024 and formats with two decimals; exact boundaries print as "1
	 * KB", "1 MB" or "1 GB". For example, 1536 gives "1.50 KB" and 500 gives "500 Byte".
	 */
	public String setBytes(long size_file) {
		DecimalFormat df = new DecimalFormat("0.00");
		String ret_str = "";

		if (size_file < 1024) {// bytes
			ret_str = String.valueOf(size_file);
			ret_str += " Byte";

		} else if (size_file < 1048576) { // in KB

			if (size_file == 1024) {
				ret_str = "1 KB";
			} else {

				float x = (float) (size_file / 1024.0);
				ret_str = String.valueOf(df.format(x));
				ret_str += " KB";
			}
		} else if (size_file < 1073741824) {

			if (size_file == 1048576) {
				ret_str = "1 MB";
			} else {
				float c = (float) (size_file / 1048576.0);

				ret_str = String.valueOf(df.format(c));
				ret_str += " MB";

			}
		} else {
			if (size_file == 1073741824) {
				ret_str = "1 GB";
			} else {

				float c = (float) (size_file / 1073741824.0);

				ret_str = String.valueOf(df.format(c));
				ret_str += " GB";

			}
		}
		return ret_str;
	}

	/**
	 * Gives the same output as the screen's static method. For example, 65000 ms with the flag
	 * gives "01:05".
	 */
	public String getTimeForTrackFormat(int timeInMills,boolean display2DigitsInMinsSection)
	{
		String result = "";

		int minutes, seconds;
		minutes = timeInMills / 1000 / 60;
		seconds = (timeInMills - minutes * 60 * 1000) / 1000;

		if (display2DigitsInMinsSection && minutes < 10)
		{
			result += "0";
		}
		result += minutes + ":";

		if (seconds < 10)
			result += "0" + seconds;
		else
			result = result + seconds;

		return result;
	}

	/**
	 * Caches one row's views so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder
	{
		TextView textViewSegmentName;
		TextView textViewSqType;
		TextView textViewVideoPath;
		TextView textViewDuration;
		ImageView videoImage;
		ImageView imgEdit;
		ImageView imgDelete;
		
	
	}
}
