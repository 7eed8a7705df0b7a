package com.zaldefen.video.slow.fast.motion.mycreations;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.MainActivity;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.AdapterMergeVideo;
import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.MyCreationsMediaModelMergeVideo;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid or list adapter of a creations screen, as AdapterMergeVideo is for the merge screen. Each
 * row's url is a local file path for the name, size, thumbnail, play and share; delete goes to
 * the hosting screen through deleteVideo. The context must be that screen's Activity.
 */
public abstract class AdapterMyCreations<T extends MyCreationsMediaModelMergeVideo> extends ArrayAdapter<T> {

	ArrayList<T> videoList;
	Context context;
	LayoutInflater inflator;
	int layoutId;
	int dimension;

	private class ViewHolder {
		TextView videoName;
		TextView videoSize;
		ImageView iv;
		Button imgDelete;
		Button imgPlay;
		Button imgShare;
	}

	/**
	 * layoutId is adapter_gridview_my_creations (two columns, square tiles sized to the screen) or
	 * adaptor_listview_my_creations (one column, sizes from the layout).
	 */
	public AdapterMyCreations(Context context, int layoutId, ArrayList<T> _videoList) {
		super(context, layoutId, _videoList);
		videoList = _videoList;
		this.context = context;
		this.inflator = LayoutInflater.from(context);
		this.layoutId = layoutId;
		this.dimension = getDimension();
	}

	/** The hosting screen's deleteVideo, which asks before removing the file. */
	protected abstract void deleteVideo(String path);

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflator.inflate(layoutId, parent, false);
			holder = new ViewHolder();
			holder.videoName = (TextView) convertView.findViewById(R.id.videoName);
			holder.videoSize = (TextView) convertView.findViewById(R.id.videoSize);
			holder.iv = (ImageView) convertView.findViewById(R.id.imageView1);
			// Grid tiles are half the shorter screen edge minus 20dp, so two fit per row.
			if (layoutId == R.layout.adapter_gridview_my_creations) {
				holder.iv.getLayoutParams().width = dimension / 2 - MainActivity.convertToDp(20, context);
				holder.iv.getLayoutParams().height = dimension / 2 - MainActivity.convertToDp(20, context);
			}
			holder.imgDelete = (Button) convertView.findViewById(R.id.delete_img);
			holder.imgShare = (Button) convertView.findViewById(R.id.share_img);
			holder.imgPlay = (Button) convertView.findViewById(R.id.play_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String path = videoList.get(position).url;
		File file = new File(path);
		holder.videoSize.setText(new AppFlags().setBytes(file.length()));
		holder.videoName.setText(file.getName());

		Glide.with(context).load(path).placeholder(R.drawable.backgroundvideo)
				.error(R.drawable.backgroundvideo).into(holder.iv);

		holder.imgDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteVideo(path);
			}
		});

		holder.imgPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent movieIntent = new Intent(Intent.ACTION_VIEW);
				movieIntent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
				context.startActivity(movieIntent);
			}
		});

		holder.imgShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareVideo(path);
			}
		});

		return convertView;
	}

	/** Shares the file's media-store content Uri (its file Uri without a row), as AdapterMergeVideo.shareVideo does. */
	public void shareVideo(final String path) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				String newPath = AdapterMergeVideo.getVideoContentUriFromFilePath(context, path);

				Intent share = new Intent(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_SUBJECT, "VideoEditor");
				share.setType("video/mp4");
				share.putExtra(Intent.EXTRA_STREAM, newPath == null ? Uri.fromFile(new File(path)) : Uri.parse(newPath));
				try {
					context.startActivity(Intent.createChooser(share, "Upload video via:"));
				} catch (ActivityNotFoundException ex) {
				}
			}
		});
	}

	/** Returns the shorter screen side in pixels. */
	private int getDimension() {
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x > size.y ? size.y : size.x;
	}
}
