/*
 * Holds process-wide static state and small helpers shared across screens. The progress screen
 * reads progressVal, vidProcess, activityType, strname and strVidPath, and its cancel button
 * writes both conversion flags. The helpers check connectivity, build a fixed audio file path, and
 * format byte sizes and track times.
 */
package com.fenrevel.videoeditornew;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.zaldefen.video.slow.fast.motion.mergevideo.VideoSegmentsDetailsMerge;
import com.zaldefen.video.slow.fast.motion.videotoaudioextractor.VideoSegmentsDetails;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class AppFlags {

	/**
	 * While true, the progress screen keeps polling, and setting it false stops that loop.
	 */
	public static boolean isVideoConversionProgress = false;
	public static boolean isVideoDeleteConversionProgress = false;
	public static double frameValue=24.0;

	public static double originalframeValue=25.0;

	public static int vidProcess=0;
	public static int activityType=0; // to check from where ActivityProgressShow is called

	public static long maxlimit=3600000;
	public static boolean activity=true;
	public static String strname="";
	public static String strVidPath="";
	/**
	 * Percentage read every 200 ms by the progress screen, which never shows it lower than the
	 * bar's current value except in the vidProcess 1 case.
	 */
	public static int progressVal = 0;
	public static ArrayList<VideoSegmentsDetailsMerge> VIDEO_DETAILS_LIST = new ArrayList();
	public static ArrayList<VideoSegmentsDetails> VIDEO_DETAILS_LIST_AUDIO = new ArrayList();

 public static boolean isOnline(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network, so this returns false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

	public static String getaudiopath()
	{
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/MergeAudFile";

		File dir = new File(file_path);
		// Directory creation is attempted but its result is not checked, and the same file path is
		// returned either way.
		if (!dir.exists())
			dir.mkdirs();

		return dir.getAbsolutePath() + "/" + "MuteAud" + ".mp3";
	}
	/**
	 * For example, 500 gives "500 Byte", 1024 gives "1 KB" and 1536 gives "1.50 KB", with two
	 * decimals from the 0.00 pattern.
	 */
	public String setBytes(long size_file)
	{
		String ret_str;
		DecimalFormat df = new DecimalFormat("0.00");
		if (size_file < 1024)
		{ret_str=String.valueOf(size_file)+" Byte";}
		else if (size_file<(1024*1024))
		{if (size_file==1024)
		{ret_str="1 KB";}
		else {float x = (float) (size_file/1024.0);
			ret_str = String.valueOf(df.format(x)) + " KB";}}
		else if(size_file<(1024*1024*1024))
		{if (size_file==(1024*1024))
		{ret_str="1 MB";}
		else {float c = (float) (size_file/(1024.0*1024));
			ret_str = String.valueOf(df.format(c)) + " MB";}}
		else
		{if (size_file==(1024*1024*1024))
		{ret_str="1 GB";}
		else {float c = (float) (size_file/(1024.0*1024*1024));
			ret_str = String.valueOf(df.format(c)) + " GB";}}
		return ret_str;
	}
	public static String getTimeForTrackFormat(int timeInMills, boolean display2DigitsInMinsSection) {

		int minutes = timeInMills / 60000;
		// For example, 125000 ms gives minutes 2 and seconds 5, which format as "02:05" with the
		// flag set or "2:05" without it. Leftover milliseconds are truncated.
		int seconds = (timeInMills - minutes * 60 * 1000) / 1000;
		String res = display2DigitsInMinsSection && minutes < 10 ? "0" : "";
		res += "" + minutes + ":";

		if (seconds < 10) {
			res += "0" + seconds;
		} else {
			res += seconds;
		}
		return res;
	}


}
