/*
 * Lists audio MediaItems in the shared ActivityImageOutput grid, one row each with the file name,
 * duration and size, plus play, delete, share and more buttons. Every bind stores the row's path
 * in each button's tag, and the click handlers read it back, so a recycled row acts on its current
 * item. Delete removes the store row and the file, rescans the path on a background thread, and
 * then messages ActivityImageOutput.handler. More offers the default ringtone, set here by copying
 * and registering the file, or a contact ringtone, handed to ActivityImageOutput.activityContext.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.audioimage.audio.files;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.videoeditornew.Settings;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.ActivityImageOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<MediaItem> {

    Context context;
    LayoutInflater inflator;
    PopupWindow popupWindowCustom;
    Settings settings;
    String [] popUpContents;
    /**
     * The same list object the caller passed in; getView indexes it by position.
     */
    ArrayList<MediaItem> listOfSongs;
    String [] proj =  { MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_ADDED };

    public CustomAdapter(Context context, int textViewResourceId,
                         ArrayList<MediaItem> objects) {
        super(context, textViewResourceId, objects);
        listOfSongs = objects;
        this.context = context;
        inflator = LayoutInflater.from(context);
        settings = Settings.getSettings(context);
        // ImageOutputAdapter sets this same static grid to two columns, so whichever adapter is
        // built last decides the layout.
        ActivityImageOutput.imagegridOutput.setNumColumns(1);
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {

        View myView = convertView;
        ViewHolder holder;

        // A recycled view is reused when it is a LinearLayout, and it is assumed to carry the
        // ViewHolder tag set in the branch below.
        if (convertView != null && convertView instanceof LinearLayout) {
            holder = (ViewHolder) myView.getTag();
        } else {
            myView = inflator.inflate(R.layout.adaptor_videolistitem, parent, false);
            holder = new ViewHolder();

            holder.textViewSongName = (TextView) myView.findViewById(R.id.videoName);
            // textViewDuration is looked up by the videoSize id and textViewSize by videoDur, so
            // the duration text goes into the videoSize view and the size text into videoDur.
            holder.textViewDuration = (TextView) myView.findViewById(R.id.videoSize);
            holder.textViewSize = (TextView) myView.findViewById(R.id.videoDur);
            holder.audioImage = (ImageView) myView.findViewById(R.id.imageView1);
            holder.audioImage.setPadding(5,5,5,5);
            holder.imgPlay = (ImageView) myView.findViewById(R.id.imgPlay);
            holder.imgDelete = (ImageView) myView.findViewById(R.id.imgDelete);
            holder.imgShare = (ImageView) myView.findViewById(R.id.imgshare);
            holder.imgMoreOpt = (ImageView) myView.findViewById(R.id.imgMore);
            // The icon is set only at inflation because it is the same for every item.
            holder.audioImage.setImageResource(R.drawable.music50);
            myView.setTag(holder);
        }

        MediaItem detail = listOfSongs.get(pos);
        holder.textViewDuration.setText(UtilFunctions.getDuration(detail.getDuration()));

        try{
            // File.length returns 0 for a missing file, which gives "0 Byte". Only a null path
            // reaches the catch, which shows "0 byte" and leaves the name from any recycled row.
            File f=new File(detail.getPath());
            holder.textViewSongName.setText(f.getName());
            holder.textViewSize.setText(setBytes(f.length()));
        } catch(Exception e){
            holder.textViewSize.setText("0 byte");
        }

        // Tags and listeners are reassigned on every bind so that a recycled row's buttons carry
        // the current item's path.
        holder.imgMoreOpt.setTag(detail.getPath());
        holder.imgPlay.setTag(detail.getPath());
        holder.imgDelete.setTag(detail.getPath());
        holder.imgShare.setTag(detail.getPath());
        buttonEffect(holder.imgMoreOpt);
        buttonEffect(holder.imgPlay);
        buttonEffect(holder.imgDelete);
        buttonEffect(holder.imgShare);

        holder.imgMoreOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is read from the tagged button found in the clicked view's parent row;
                // when ids are unique in the row, that is the clicked button itself.
                View parentRow = (View) v.getParent();
                ImageView btnChild = (ImageView)parentRow.findViewById(R.id.imgMore);
                String FilePath  = btnChild.getTag().toString();
                ContextMenuList(FilePath);
            }
        });

        holder.imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View parentRow = (View) v.getParent();
                ImageView btnChild = (ImageView)parentRow.findViewById(R.id.imgPlay);
                String FilePath  = btnChild.getTag().toString();
                Uri playUri = Uri.fromFile( new File(FilePath));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(playUri, "audio/*");
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                }
            }

        });

        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View parentRow = (View) v.getParent();
                ImageView btnChild = (ImageView)parentRow.findViewById(R.id.imgDelete);
                String FilePath  = btnChild.getTag().toString();
                alertForDelete(FilePath);
            }
        });

        holder.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View parentRow = (View) v.getParent();
                ImageView btnChild = (ImageView)parentRow.findViewById(R.id.imgshare);
                String FilePath  = btnChild.getTag().toString();
                shareVideo(FilePath);
            }

        });

        return myView;
    }

    // Darkens the background while the view is pressed
    private void buttonEffect(View button){
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // 0x4D alpha over black dims the button by roughly 30 percent. Each button
                        // needs a non-null background drawable, or this call fails.
                        v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_SCROLL:{
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the click listener still fires.
                return false;
            }
        });
    }

    /**
     * Item 0 makes this file the default ringtone. Item 1 passes the path to
     * activityContext.setContactRingtone.
     */
    public void ContextMenuList(final String FilePath){
        // The order of these labels matters, because the click handler branches on index 0 and
        // index 1.
        final CharSequence[] items={"Set Default Ringtone","Set Contact Ringtone"};
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                if (item==0){
                    setRingtone(FilePath, 0);
                }
                else if (item==1) {
                    ActivityImageOutput.activityContext.setContactRingtone(FilePath);
                }
            }
        });
        builder.create().show();
    }

    public void shareVideo(final String FilePath ){
        // Posts to the Looper of the calling thread, so the share starts after the current click
        // handling ends. The caller's thread must have a Looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The share stream is the MediaStore content URI for the path, or the file URI when
                // the store has no row for it.
                String newPath =getAudioContentUriFromFilePath(context,FilePath);
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, "VideoEditor");
                share.setType("audio/mp3");
                share.putExtra(Intent.EXTRA_STREAM, newPath == null ? Uri.fromFile(new File(FilePath)) : Uri.parse(newPath));
                try{
                    context.startActivity(Intent.createChooser(share, "Upload audio via:"));
                }catch (ActivityNotFoundException ex){

                }
            }
        });
    }

    /**
     * Does the same lookup as ImageOutputAdapter.getVideoContentUriFromFilePath, but in the audio
     * collection. It uses LIKE with the path as the pattern, reads only the first row, and returns
     * null when nothing matches, which shareVideo takes as the cue to share a file URI.
     */
    public static String getAudioContentUriFromFilePath(Context ctx, String filePath) {
        ContentResolver contentResolver = ctx.getContentResolver();
        Uri audiosUri = MediaStore.Audio.Media.getContentUri("external");
        String[] projection = { MediaStore.Audio.Media._ID };
        Cursor cursor = contentResolver.query(audiosUri, projection, MediaStore.Audio.Media.DATA + " LIKE ?", new String[] { filePath }, null);
        boolean found = cursor != null && cursor.moveToFirst();
        int columnIndex = found ? cursor.getColumnIndex(projection[0]) : -1;
        long audioId = found ? cursor.getLong(columnIndex) : -1;
        if (cursor != null) cursor.close();
        return audioId == -1 ? null : audiosUri.toString() + "/" + audioId;
    }

    public void alertForDelete(final String FilePath){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Delete");
        alertDialog.setMessage("Do you want to delete this audio");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The delete runs on the UI thread before the scan starts. The scan runs on a new
                // thread, and its completion callback sends an empty message 0 to
                // ActivityImageOutput.handler.
                deleteFileFromSDCard(FilePath);
                new Thread(new Runnable(){
                    @Override
                    public void run(){
                        MediaScannerConnection.scanFile(context, new String[] {FilePath}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        ActivityImageOutput.handler.sendEmptyMessage(0);
                                    }
                                });
                    }
                }).start();
            }
        });

        // Cancel does nothing beyond the dialog closing itself.
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialog.create().show();
    }

    private void deleteFileFromSDCard(String filePath) {
        // Matches DATA exactly, unlike the LIKE lookups, and removes the audio row first. The file
        // itself is deleted only if it still exists.
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,MediaStore.Files.FileColumns.DATA+"=?", new String[]{filePath});
        File f = new File(filePath);
        if(f!=null && f.exists()){
            f.delete();
        }
    }

    /**
     * Copies the whole source file through channels. FileOutputStream truncates an existing
     * destination first. A missing source returns false without writing anything, and so does a
     * copy error. Both channels are closed in finally.
     */
    private boolean copyFile(File sourceFile,File destFile) {
        FileChannel source=null;
        FileChannel destination=null;
        try {
            if (!sourceFile.exists()) {
                return false;
            }
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            if (destination != null && source != null) {
                // Writes from position 0 of the destination, with the byte count taken from the
                // source's size at this moment.
                destination.transferFrom(source, 0, source.size());
            }
            return true;
        }catch(Exception e){
            return false;
        }
        finally {
            try {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            } catch (IOException e) {
                // A close failure is only printed; the return value from the try block stands.
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the file to media/ringtone/myRingTone.mp3 under external storage, replacing any
     * earlier copy and its MediaStore row; if the copy fails, nothing more is done. It then
     * registers the copy in MediaStore as ringtone, notification and alarm, and sets it as the
     * default ringtone.
     */
    public void setRingtone(String filePath, int pos) {

        // The path passes through Uri.parse and back through toString, which returns the same
        // plain string. The result of mkdirs is not checked, and a directory that already exists
        // is fine.
        Uri ringtoneuri= Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath()+"/media/ringtone");
        File ringtoneDir = new File(ringtoneuri.toString());
        ringtoneDir.mkdirs();

        File prevFile = new File(filePath);
        // Because the name is fixed, each call overwrites the previous ringtone copy.
        File newSoundFile = new File(ringtoneuri+"/myRingTone.mp3");
        Uri.parse(filePath);
        // The destination's old store row is removed before copying so that the insert below does
        // not add a second row for the same path.
        context.getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath()),
                MediaStore.MediaColumns.DATA + "=?", new String[]{newSoundFile.getAbsolutePath()});
        if (!copyFile(prevFile,newSoundFile)) {
            return;
        }
        ContentResolver mCr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, "My Ringtone");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        // The size is read after the copy, so it reflects what was actually written.
        values.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        //Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
        // getContentUriForPath picks the internal or external audio collection from the path, and
        // insert returns the URI of the new row.
        final Uri newUri = mCr.insert(uri, values);
        try
        {
            // Any failure here, such as a SecurityException when the app may not write system
            // settings, is swallowed and skips the toast.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE,newUri);
            Toast.makeText(context,"Rigntone set!",Toast.LENGTH_SHORT).show();
        }
        catch (Throwable t)
        {
        }

    }
    /**
     * Formats sizes the same way as ImageOutputAdapter.setBytes. For example, 1572864 gives
     * 1572864/1048576.0 = 1.5, shown as "1.50 MB", exactly 1048576 gives "1 MB", and 0 gives "0
     * Byte".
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

    /**
     * Kept as the row's tag so that each child view is looked up once per inflation.
     */
    private class ViewHolder {
        ImageView audioImage;
        ImageView imgPlay;
        ImageView imgDelete;
        ImageView imgShare;
        ImageView imgMoreOpt;
        TextView textViewSongName;
        TextView textViewSize;
        TextView textViewDuration;
    }
}
