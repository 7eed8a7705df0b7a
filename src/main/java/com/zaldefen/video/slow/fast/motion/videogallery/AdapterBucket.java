/*
 * Shows one tile per video folder in the gallery grid and switches the grid to that folder's
 * videos when a tile is tapped. getView binds a thumbnail and name for each CustomList_Bucket. The
 * tap handler queries the media store for that folder, builds CustomList_VideoItem entries in
 * setAdapter, and installs an AdapterVideoItem on the activity's grid. The adapter works directly
 * on ActivityVideoGallery fields (imagegrid, btnBack, currentPath, videoCursor,
 * mGridAdapterVideo).
 */
package com.zaldefen.video.slow.fast.motion.videogallery;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaldefen.video.slow.fast.motion.R;

import java.util.ArrayList;

public class AdapterBucket extends ArrayAdapter<CustomList_Bucket> {
	private ArrayList<CustomList_Bucket> mBucketEntryList;
	private Context mContext;
	LayoutInflater viewInflater;
	/**
	 * Screen width in pixels. It is refreshed only when a row is inflated, and later bindings of
	 * recycled rows reuse it.
	 */
	private int mWidth;
	/**
	 * Id of the most recently tapped folder.
	 */
	int BucketId=0;
	Context context;

	/**
	 * The context must be an ActivityVideoGallery, because the last statement casts it without a
	 * check. Setting isBucketload to 1 here is what makes back close the screen while folders are
	 * shown.
	 */
	public AdapterBucket(Context context, int layoutResourceId,	ArrayList<CustomList_Bucket> data) {
		super(context,layoutResourceId, data);
		
		ActivityVideoGallery.isBucketload = 1;
		this.mBucketEntryList = data;
		this.mContext = context;
		viewInflater = LayoutInflater.from(mContext);
		this.context = context;

		if (mBucketEntryList.size() >= 1) {
			if (mContext instanceof ActivityVideoGallery) {
				((ActivityVideoGallery) mContext).imagegrid.setNumColumns(2);
					}
		}
		((ActivityVideoGallery) mContext).btnBack.setBackgroundResource(R.drawable.cancel);
	}

	public int getCount() {
		return mBucketEntryList.size();
	}

	public CustomList_Bucket getItem(int position) {
		return mBucketEntryList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		ImageView imageView;
		TextView nameTextView;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// A recycled LinearLayout that carries a holder tag is rebound in place. A null view, any
		// other view type, or an untagged LinearLayout gets a freshly inflated row.
		if (convertView != null && convertView instanceof LinearLayout) {
			if (convertView.getTag() != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			else {
				mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
				convertView = viewInflater.inflate(R.layout.video_gallery_bucket_item_adapter, parent,false);
				viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageViewFromMediaChooserBucketRowView);
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
				convertView.setTag(viewHolder);
			}

			LinearLayout frm = (LinearLayout) viewHolder.imageView.getParent();

			try {
				LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) viewHolder.imageView.getLayoutParams();
				// Square thumbnails take half the screen width minus a margin: width 1080 at
				// density 3 gives 540 - 45 = 495 px.
				imageParams.width = (mWidth/2) - convertToDp(15);
				imageParams.height = (mWidth/2) - convertToDp(15);
				viewHolder.imageView.setLayoutParams(imageParams);
				// Glide loads a frame from the video path. The placeholder covers both the wait
				// and a failed load, and any error here is ignored so the row still binds.
				Glide.with(mContext).load(mBucketEntryList.get(position).bucketUrl.toString())
						.placeholder(R.drawable.backgroundvideo)
						.error(R.drawable.backgroundvideo)
						.into(viewHolder.imageView);
			}catch (Exception e){

			}
			// The listener sits on the thumbnail's parent and is set again on every bind, so a
			// recycled row always reports its current position.
			frm.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// The folder name comes from the tapped row's label, which is filled from
					// bucketName at the end of each bind.
					TextView mTV = (TextView) v.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
					initPhoneImages(mTV.getText().toString(), mBucketEntryList.get(position).bucketId);

					if (mContext instanceof ActivityVideoGallery) {
						((ActivityVideoGallery) mContext).currentPath.setText(mTV.getText().toString());
					}
					BucketId=mBucketEntryList.get(position).bucketId;
				}
			});

		}
		else {
			mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			convertView = viewInflater.inflate(R.layout.video_gallery_bucket_item_adapter, parent,false);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageViewFromMediaChooserBucketRowView);
			viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
			LinearLayout frm = (LinearLayout) viewHolder.imageView.getParent();
			convertView.setTag(viewHolder);

			try {
				LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) viewHolder.imageView.getLayoutParams();
				imageParams.width = (mWidth/2) - convertToDp(15);
				imageParams.height = (mWidth/2) - convertToDp(15);
				viewHolder.imageView.setLayoutParams(imageParams);
				Glide.with(mContext).load(mBucketEntryList.get(position).bucketUrl.toString())
						.placeholder(R.drawable.backgroundvideo)
						.error(R.drawable.backgroundvideo)
						.into(viewHolder.imageView);
			}catch (Exception e){

			}
			frm.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					TextView mTV = (TextView) v.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
					initPhoneImages(mTV.getText().toString(), mBucketEntryList.get(position).bucketId);

					if (mContext instanceof ActivityVideoGallery) {
						((ActivityVideoGallery) mContext).currentPath.setText(mTV.getText().toString());
					}
					BucketId=mBucketEntryList.get(position).bucketId;
				}
			});

		}
		// Set after both branches so that recycled and new rows alike show the name for this
		// position.
		viewHolder.nameTextView.setText(mBucketEntryList.get(position).bucketName);
		return convertView;
	}

	/**
	 * Queries the videos whose folder name and id both match, newest first, and stores the cursor
	 * on the activity before passing it to setAdapter. The id is an int, so concatenating it adds
	 * only digits. Exceptions are printed and the grid stays on the folders.
	 */
	private void initPhoneImages(String bname, int bucketid) {
		try {
			// bucket name is passed as an argument so quotes in folder names are safe
			String searchParams = "bucket_display_name = ? And bucket_id = " + bucketid;
			String[] selectionArgs = { bname };
			String[] projection = { MediaStore.Video.Media.DATA,MediaStore.Video.Media._ID };

			if (mContext instanceof ActivityVideoGallery) {
				((ActivityVideoGallery) mContext).videoCursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, searchParams, selectionArgs,
						MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC");
				setAdapter(((ActivityVideoGallery) mContext).videoCursor, bname, bucketid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies each row's file path, in cursor order, into a new list and installs an
	 * AdapterVideoItem, whose constructor switches isBucketload to 2. With zero rows nothing
	 * changes and the folder grid remains.
	 */
	private void setAdapter(Cursor videocursor, String bname, int bucketid) {
		if (videocursor.getCount() > 0) {

			ArrayList<CustomList_VideoItem> mGalleryModelList = new ArrayList<CustomList_VideoItem>();

			for (int i = 0; i < videocursor.getCount(); i++) {
				videocursor.moveToPosition(i);

				int mediapathIndex = videocursor.getColumnIndex(MediaStore.Video.Media.DATA);
				// The DATA column holds the file path used later for the thumbnail, the size, the
				// name and the returned result.
				CustomList_VideoItem galleryModel = new CustomList_VideoItem(videocursor.getString(mediapathIndex).toString(), false,false);
				mGalleryModelList.add(galleryModel);

			}
			if (mContext instanceof ActivityVideoGallery) {
				((ActivityVideoGallery) mContext).mGridAdapterVideo = new AdapterVideoItem((ActivityVideoGallery) mContext, 0, mGalleryModelList,this);
				((ActivityVideoGallery) mContext).imagegrid.setAdapter(((ActivityVideoGallery) mContext).mGridAdapterVideo);

			}

		}
	}

	/**
	 * Same density scaling as ActivityVideoGallery.convertToDp, but reads resources from this
	 * adapter's own context instead of the static instance.
	 */
	public int convertToDp(int pixValue) {
		Resources r = mContext.getResources();
		float px = pixValue * r.getDisplayMetrics().density;
		return ((int) (px + 0.5f));
	}
}
