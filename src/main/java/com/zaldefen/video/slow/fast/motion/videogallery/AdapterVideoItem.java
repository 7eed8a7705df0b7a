/*
 * Shows the videos of one folder as a two-column grid with a thumbnail, file name and size, and
 * returns the tapped file to the caller. The constructor switches the activity into the video
 * state (isBucketload set to 2, back-arrow drawable), so the activity's back handling rebuilds the
 * folder grid. Tapping a thumbnail writes its path to ActivityVideoGallery.videoUri, sets
 * RESULT_OK and finishes the activity, unless the file is over 1.5 GB.
 */
package com.zaldefen.video.slow.fast.motion.videogallery;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.R;

import java.io.File;
import java.util.List;

public class AdapterVideoItem extends ArrayAdapter<CustomList_VideoItem> {
	private List<CustomList_VideoItem> mGalleryModelList;
	private ActivityVideoGallery main;
	LayoutInflater viewInflater;
	AdapterBucket bucketAdapter;
	int numberofitem=0;
	/**
	 * Set only when a row is inflated. Recycled rows size their thumbnails from the value left by
	 * the last inflation.
	 */
	private int mWidth;

	public AdapterVideoItem(ActivityVideoGallery context, int resourceId,
                            List<CustomList_VideoItem> mBucketList, AdapterBucket bucketAdapter) {
		super(context, resourceId, mBucketList);
		ActivityVideoGallery.isBucketload = 2;
		this.mGalleryModelList = mBucketList;
		this.main = context;
		this.bucketAdapter=bucketAdapter;
		viewInflater = LayoutInflater.from(main);

		main.imagegrid.setNumColumns(2);

		main.btnBack.setBackgroundResource(R.drawable.bucketback);
	}

	static class ViewHolder {
		ImageView imageView;
		TextView sizeTextView;
		TextView nameTextView;
	}

	public int getCount() {
		return mGalleryModelList.size();
	}

	public CustomList_VideoItem getItem(int position) {
		return mGalleryModelList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			mWidth = main.getResources().getDisplayMetrics().widthPixels;
			convertView = viewInflater.inflate(R.layout.video_gallery_item_adapter, parent,false);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageViewFromMediaChooserGridItemRowView);
			viewHolder.sizeTextView = (TextView) convertView.findViewById(R.id.txtSize);
			viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.txtName);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Square thumbnail of half the screen width minus 15 scaled by density, matching the
		// folder tiles.
		LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) viewHolder.imageView.getLayoutParams();
		imageParams.width = (mWidth/2) - convertToDp(15);
		imageParams.height = (mWidth/2) - convertToDp(15);
		viewHolder.imageView.setLayoutParams(imageParams);

		// Size and name are read from the file on every bind. If anything throws, the size shows
		// "0 byte" and the name keeps whatever the recycled row last held.
		try{

			File file=new File(mGalleryModelList.get(position).url);

			viewHolder.sizeTextView.setText(new AppFlags().setBytes(file.length()));
			viewHolder.nameTextView.setText(file.getName());
		}
		catch (Exception e)
		{
			viewHolder.sizeTextView.setText("0 byte");
		}

		Glide.with(main)
				.load(mGalleryModelList.get(position).url.toString())
				.placeholder(R.drawable.backgroundvideo)
				.error(R.drawable.backgroundvideo)
				.into(viewHolder.imageView);

		viewHolder.imageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try	{
					File file=new File(mGalleryModelList.get(position).url);
					// Converts bytes to GiB: 2,147,483,648 bytes gives 2.0 and is rejected. A
					// missing file has length 0 and passes.
					float lengthinGB = (float) (file.length() / 1024.0 / 1024.0 / 1024.0);
					if (lengthinGB > 1.5) {
						Toast.makeText(main, "Video Size is too Large. Please select another Video.", Toast.LENGTH_LONG).show();
						return;
					}
				}
				catch(Exception e){

				}

				// Any error in the size check falls through to here, so the path is still
				// returned. The field is static, so the caller reads it from the class.
				main.videoUri = mGalleryModelList.get(position).url;

				main.setResult(main.RESULT_OK);
				main.finish();
			}
		});

		return convertView;
	}

	/**
	 * Density scaling rounded half up, the same as in the other two classes.
	 */
	public int convertToDp(int pixValue) {
		Resources r = main.getResources();
		float px = pixValue * r.getDisplayMetrics().density;
		return ((int) (px + 0.5f));
	}
}
