/*
 * Binds a list of merged-video entries to grid cells, each showing a Glide thumbnail, the file
 * name and a readable size, plus delete, play and share buttons. getView builds or reuses a cell
 * through a ViewHolder kept in the view's tag. It then wires the buttons to static members of
 * ActivityMergeVideoAudioCreations, which also owns the grid whose column count the constructor
 * sets. Sharing passes the chosen path through the shareFileName field to shareVideo, which looks
 * up a MediaStore content Uri and falls back to a file Uri. setBytes and convertToDp supply the
 * size text and the thumbnail size.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaldefen.video.slow.fast.motion.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

public class AdapterMergeVideo extends ArrayAdapter<MyCreationsMediaModelMergeVideo> {

	/**
	 * The same list is handed to the superclass, and each row position indexes straight into it,
	 * so it must match what the adapter reports.
	 */
	ArrayList<MyCreationsMediaModelMergeVideo> videoList;
	Context context;
	LayoutInflater inflator;
	/**
	 * Path of the entry whose share button was tapped last; the click handler writes it just
	 * before calling shareVideo, which reads it later on the posted runnable.
	 */
	String shareFileName;

	private class ViewHolder {
		TextView videoName;
		TextView videoSize;
		ImageView videoImage;
		ImageView iv;
		Button imgDelete;
		Button imgPlay;
		Button imgShare;
	}

	/**
	 * Shorter side of the display in pixels, computed once in the constructor; each thumbnail side
	 * is half of it less a 20 dp margin.
	 */
	int dimension;

	public AdapterMergeVideo(Context context, int textViewResourceId,
			ArrayList<MyCreationsMediaModelMergeVideo> _videoList) {

		super(context, textViewResourceId, _videoList);
		videoList = _videoList;
		this.context = context;
		this.inflator = LayoutInflater.from(context);
		this.dimension = getDimension();
		// Writes to a static grid owned by the activity: this adapter sets two columns while the
		// audio adapter sets one, so whichever adapter is built last decides the layout.
		ActivityMergeVideoAudioCreations.imagegridOutput.setNumColumns(2);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		System.gc();
		ViewHolder holder = null;

		// A new cell is inflated when there is nothing to recycle or the recycled view is not a
		// LinearLayout; the else branch also inflates when the recycled view has no holder tag.
		if (convertView == null || !(convertView instanceof LinearLayout)) {
			convertView = inflator.inflate(
					R.layout.adapter_gridview_my_creations, parent, false);
			holder = new ViewHolder();
			holder.videoName = (TextView) convertView
					.findViewById(R.id.videoName);
			holder.videoSize = (TextView) convertView
					.findViewById(R.id.videoSize);
			holder.iv = (ImageView) convertView.findViewById(R.id.imageView1);
			// Square thumbnail side: for example a 1080 px short side at density 3.0 gives 540 -
			// 60 = 480 px.
			holder.iv.getLayoutParams().width = dimension / 2 - convertToDp(20);
			holder.iv.getLayoutParams().height = dimension / 2 - convertToDp(20);

			holder.imgDelete = (Button) convertView
					.findViewById(R.id.delete_img);
			holder.imgShare = (Button) convertView.findViewById(R.id.share_img);
			holder.imgPlay = (Button) convertView.findViewById(R.id.play_img);

			convertView.setTag(holder);
		} else {
			if (convertView.getTag() == null) {
				convertView = inflator.inflate(
						R.layout.adapter_gridview_my_creations, parent, false);
				holder = new ViewHolder();

				holder.videoName = (TextView) convertView
						.findViewById(R.id.videoName);
				holder.videoSize = (TextView) convertView
						.findViewById(R.id.videoSize);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.iv.getLayoutParams().width = dimension / 2
						- convertToDp(20);
				holder.iv.getLayoutParams().height = dimension / 2
						- convertToDp(20);

				holder.imgDelete = (Button) convertView
						.findViewById(R.id.delete_img);
				holder.imgShare = (Button) convertView
						.findViewById(R.id.share_img);
				holder.imgPlay = (Button) convertView
						.findViewById(R.id.play_img);
				convertView.setTag(holder);

			} else {
				// The thumbnail size was set when this holder was created, so only the contents
				// are rebound below.
				holder = (ViewHolder) convertView.getTag();
			}
		}

		try {
			// A null url makes new File throw and the catch shows 0 byte; a missing file has
			// length 0 and setBytes shows 0 Byte.
			File file = new File(videoList.get(position).url);
			holder.videoSize.setText(setBytes(file.length()));
			holder.videoName.setText(file.getName());
		} catch (Exception e) {
			holder.videoSize.setText("0 byte");
		}

		Glide.with(context).load(videoList.get(position).url.toString())
				.placeholder(R.drawable.backgroundvideo)
				.error(R.drawable.backgroundvideo).into(holder.iv);

		// Buttons are wired only inside that activity, since every handler goes through its static
		// members; each bind replaces the listeners, so a recycled cell acts on its new position.
		if (videoList.size() > 0 && (context instanceof ActivityMergeVideoAudioCreations)) {

			holder.imgDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ActivityMergeVideoAudioCreations.deleteVideo(videoList.get(position).url);

				}
			});

			holder.imgPlay.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					String FileName = videoList.get(position).url;
					Intent movieIntent = new Intent("android.intent.action.VIEW",
							Uri.parse(FileName));

					// setDataAndType replaces the data given to the constructor with a file Uri
					// and adds the video MIME type so a player can be matched.
					Uri myUri = Uri.fromFile(new File(FileName));
					movieIntent.setDataAndType(myUri, "video/*");
					ActivityMergeVideoAudioCreations.activityContext
							.startActivity(movieIntent);

				}
			});

			holder.imgShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareFileName = videoList.get(position).url;
					shareVideo();
				}
			});

		}
		System.gc();

		return convertView;
	}

	/**
	 * Finds the MediaStore row whose DATA column matches filePath and returns its content Uri as a
	 * string, or null when none matches. LIKE is used, so '%' and '_' in the path act as wildcards.
	 */
	public static String getVideoContentUriFromFilePath(Context ctx,
			String filePath) {
		ContentResolver contentResolver = ctx.getContentResolver();

		String videoUriStr = null;
		Uri videosUri = MediaStore.Video.Media
				.getContentUri(MediaStore.VOLUME_EXTERNAL);

		String[] projection = { MediaStore.Video.VideoColumns._ID };

		Cursor cursor = contentResolver.query(videosUri, projection,
				MediaStore.Video.VideoColumns.DATA + " LIKE ?",
				new String[] { filePath }, null);
		// A null cursor or one with no rows leaves found false, so both the column index and the
		// id stay -1 and null is returned.
		boolean found = cursor != null && cursor.moveToFirst();

		int columnIndex = found ? cursor.getColumnIndex(projection[0]) : -1;
		// you now have the ID of the video you are looking for, or -1 when no row matches.
		long videoId = found ? cursor.getLong(columnIndex) : -1L;
		if (cursor != null) cursor.close();

		if (videoId != -1L) {
			videoUriStr = videosUri.toString() + "/" + videoId;
			// so the videoUriStr look like: content://media/external/video/media/<id>
		}
		return videoUriStr;
	}

	public void shareVideo() {

		// The Handler is bound to the calling thread's looper, so the lookup and the chooser run
		// on a later pass of that loop and read shareFileName as it is then.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				String newPath = getVideoContentUriFromFilePath(
						ActivityMergeVideoAudioCreations.activityContext,
						shareFileName);

				Intent share = new Intent(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_SUBJECT, "VideoEditor");
				share.setType("video/mp4");

				// The MediaStore content Uri is used when a row matches the path; otherwise a file
				// Uri of the same path is sent.
				share.putExtra(Intent.EXTRA_STREAM, newPath == null ? Uri.fromFile(new File(shareFileName)) : Uri.parse(newPath));
				try {
					ActivityMergeVideoAudioCreations.activityContext
							.startActivity(Intent.createChooser(share,
									"Upload video via:"));
				} catch (ActivityNotFoundException ex) {
				}
			}
		});

	}

	/**
	 * ACTION_DOWN applies a fixed color filter to the button background, and ACTION_UP falls
	 * through to ACTION_MOVE, both of which clear it. Returning false leaves the event to normal
	 * click handling.
	 */
	private void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.getBackground().setColorFilter(0xe0f47521,
							PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				}
				case MotionEvent.ACTION_UP: {
				}
				case MotionEvent.ACTION_MOVE: {
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}
				}
				return false;
			}
		});
	}

	private int getDimension() {
		// Requires context to be an Activity; the cast throws otherwise.
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		// Keeps the smaller side, so the result does not change with orientation.
		if (width > height) {
			width = height;
		}
		return width;
	}

	/**
	 * Picks the largest unit not above the size and prints two decimals except on exact powers:
	 * 500 gives 500 Byte, 1024 gives 1 KB, 1536 gives 1.50 KB, 3670016 gives 3.50 MB.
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

	public int convertToDp(int input) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Multiplies by display density and rounds half up: 20 at density 2.625 gives 52.5 + 0.5,
		// truncated to 53.
		return (int) (input * scale + 0.5f);
	}

	/**
	 * Draws 1 or 2 and draws again while the value exceeds the list size, so a one-item list
	 * yields 1 and larger lists yield 1 or 2.
	 */
	public int setIndex() {
		int answer;
		do {
			Random rand = new Random();
			answer = rand.nextInt(2) + 1;
		} while (videoList.size() < answer);

		return answer;
	}
}
