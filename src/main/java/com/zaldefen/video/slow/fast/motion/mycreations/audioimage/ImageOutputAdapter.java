/*
 * Shows a list of ImageOutputMediaModel entries as two-column grid cells, each with the file name
 * of the entry's url and the picture at that url, loaded by Glide. Building the adapter switches
 * the static ActivityImageOutput.imagegridOutput grid to two columns, so that grid must already
 * exist. The adapter keeps the caller's list itself, and getCount, getItem and getView all read
 * from it. getView sizes each picture from the screen width stored in mWidth and then fills in the
 * name and image. getVideoContentUriFromFilePath is a standalone MediaStore lookup that uses no
 * adapter state.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.audioimage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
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

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class ImageOutputAdapter extends ArrayAdapter<ImageOutputMediaModel> {
	private List<ImageOutputMediaModel> mGalleryModelList;
	private Context main;
    LayoutInflater viewInflater; 
    String shareFileName;
    int numberofitem = 0;
    private boolean mIsFromVideo;
    private int bucketId;
  /**
   * Screen width in pixels. It is refreshed only when a cell is inflated, and recycled cells reuse
   * the last stored value.
   */
  private int mWidth;
    private String bucketName;
	public ImageOutputAdapter(Context context, int textViewResourceId,
			List<ImageOutputMediaModel> objects,  boolean isfromvideo, String bucketname, int bucketid) {
		super(context, textViewResourceId, objects);
		 mGalleryModelList = objects;
		 main=context;
		 mIsFromVideo = isfromvideo;
		 bucketName = bucketname;
		 bucketId = bucketid;
		 viewInflater=LayoutInflater.from(main);
		 // This grid is shared. CustomAdapter sets the same grid to one column, so whichever
		 // adapter is built last decides the layout.
		 ActivityImageOutput.imagegridOutput.setNumColumns(2);
	}

	@Override
	public int getCount() {
		// Counts the caller's list object directly, so items added to it show up once the adapter
		// is notified.
		return mGalleryModelList.size();
	}

	@Override
	public ImageOutputMediaModel getItem(int position) {
		return mGalleryModelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow an item when the list changes.
		return position;
	}
 /**
  * Formats a byte count in 1024-based steps with two decimals. For example, 500 gives "500 Byte",
  * and 1536 gives 1536/1024.0 = 1.5, shown as "1.50 KB". Exact powers 1024, 1048576 and 1073741824
  * give "1 KB", "1 MB" and "1 GB" without decimals.
  */
 public String setBytes(long size_file) {
	        DecimalFormat df = new DecimalFormat("0.00");
	        float c;
	        String ret_str;
	        int size;

	        if (size_file < 1024) {
	            size = (int) size_file;
	            ret_str = String.valueOf(size);
	            ret_str+=" Byte";//Byte
	        } else if (size_file < 1048576) {
	            if (size_file == 1024) {
	                ret_str = "1 KB";//KB
	            } else {
	                c = (float) (size_file / 1024.0);
	                ret_str = df.format(c);
	                ret_str+=" KB";//KB
	            }
	        } else if (size_file < 1073741824) {
	            if (size_file == 1048576) {
	                ret_str = "1 MB";//MB
	            } else {
	                c = (float) (size_file / 1048576.0);
	                ret_str = df.format(c);
	                ret_str+=" MB";//MB
	            }
	        } else {
	            if (size_file == 1073741824) {
	                ret_str = "1 GB";//GB
	            } else {
	                c = (float) (size_file / 1073741824.0);
	                ret_str = df.format(c);
	                ret_str+=" GB";//GB
	            }
	        }
	        return ret_str;
	    }
	    
	 @Override
	 public View getView(final int pos, View convertView, ViewGroup parent) { 
		 
		 ViewHolder holder = null;
		 
		 // A recycled cell is reused only if it is a LinearLayout that carries a holder. One
		 // without a tag is replaced by a fresh inflation.
		 if (convertView != null && convertView instanceof LinearLayout) { 
			 if (convertView.getTag() != null) {
				 holder = (ViewHolder) convertView.getTag();
			 } else {
					mWidth = main.getResources().getDisplayMetrics().widthPixels;
					convertView = viewInflater.inflate(R.layout.imagelistitem, parent, false);
					  holder = new ViewHolder();
					  holder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
					  holder.nameTextView = (TextView) convertView.findViewById(R.id.videoName);
					  
					 convertView.setTag(holder);
			 }
			
		 } else {			 
				mWidth = main.getResources().getDisplayMetrics().widthPixels;
				convertView = viewInflater.inflate(R.layout.imagelistitem, parent, false);
				
				holder = new ViewHolder();
				  holder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
				  holder.nameTextView = (TextView) convertView.findViewById(R.id.videoName);
				 convertView.setTag(holder);
		 }
	 	
						
            LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams)holder.imageView1.getLayoutParams();
			// Each picture is half the screen width minus 20 px wide and half the screen width
			// tall, so a 1080 px screen gives 520 by 540. The cast requires the image's layout
			// parent to be a LinearLayout.
			imageParams.width = mWidth/2 - 20;
			imageParams.height = mWidth/2;
			holder.imageView1.setLayoutParams(imageParams);
            
			 
			 // A null url makes the File constructor throw. The exception is swallowed, and the
			 // name text keeps whatever the cell showed before.
			 try{
				 File f=new File(mGalleryModelList.get(pos).url);
				 holder.nameTextView.setText(f.getName());
				 
			 }catch(Exception e){
				 
			 }
			 
			 // Glide shows backgroundvideo while loading and when the load fails. It replaces any
			 // earlier request still tied to this recycled ImageView.
			 Glide.with(main).load(mGalleryModelList.get(pos).url.toString())
	                .placeholder(R.drawable.backgroundvideo)
	                .error(R.drawable.backgroundvideo)
	                .into(holder.imageView1);
	   
	    return convertView;
	}
	
	/**
	 * Kept as the cell's tag so that the two findViewById lookups run once per inflation.
	 */
	class ViewHolder {
		ImageView imageView1;
		TextView nameTextView;
      
	}
	/**
	 * Finds the MediaStore video row whose DATA column matches filePath and returns the external
	 * video collection URI followed by "/<id>", or null when no row matches. Because the match uses
	 * LIKE, any '%' or '_' in the path act as wildcards. Only the first row is read.
	 */
	public static String getVideoContentUriFromFilePath(Context ctx, String filePath) {
	    ContentResolver contentResolver = ctx.getContentResolver();

	    Uri videosUri = MediaStore.Video.Media.getContentUri("external");

	    String[] projection = { MediaStore.Video.VideoColumns._ID };
	    Cursor cursor = contentResolver.query(videosUri, projection, MediaStore.Video.VideoColumns.DATA + " LIKE ?", new String[] { filePath }, null);
	    boolean found = cursor != null && cursor.moveToFirst();

	    // -1 marks "no row". A real id becomes the last URI segment, so id 42 yields the
	    // collection URI string plus "/42".
	    int columnIndex = found ? cursor.getColumnIndex(projection[0]) : -1;
	    long videoId = found ? cursor.getLong(columnIndex) : -1;

	    if (cursor != null) cursor.close();

	    return videoId == -1 ? null : videosUri.toString() + "/" + videoId;
	}
	/**
	 * Multiplies by the display density and rounds half up. For example, 3 at density 1.5 gives
	 * 4.5 + 0.5 = 5.0, which is cast to 5.
	 */
	private int convertToDp(int pixValue)
	{
		Resources r = main.getResources();
		float px = pixValue * (r.getDisplayMetrics().density) ;
		return (int)(px + 0.5f);
	}

}
