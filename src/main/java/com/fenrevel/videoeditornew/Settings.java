package com.fenrevel.videoeditornew;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper over the "cevideosettings" preferences file. All instances share one Editor per object,
 * and each setter commits synchronously on the calling thread.
 */
public class Settings {

    private String ratingFlag, neverFlag, purchaseFlag, videoCount, viewType, COUNTER;
    private String VIDEO_TEXT_SETTINGS;
    private SharedPreferences appSharedPrefs;
    private SharedPreferences.Editor prefsEditor;
    private static Settings settings;


    /**
     * Public, so callers can make instances besides the one cached by getSettings. All of them
     * read and write the same private preferences file.
     */
    public Settings(Context context){
        this.VIDEO_TEXT_SETTINGS = "cevideosettings";
        this.purchaseFlag = "purchaseFlag";
        this.neverFlag = "neverFlag";
        this.ratingFlag = "ratingFlag";
        this.videoCount = "videoCount";
        this.viewType = "viewType";
        this.COUNTER = "COUNTER";
        this.appSharedPrefs = context.getSharedPreferences(VIDEO_TEXT_SETTINGS,Context.MODE_PRIVATE);
        this.prefsEditor = appSharedPrefs.edit();

    }

    // creating single tone of Setting class.
    public static Settings getSettings(Context ctx){
        // Checking instance of the Setting Class.
        if(settings == null){
            // Only the first caller's context is used; ctx passed on later calls is ignored.
            settings = new Settings(ctx);
        }
        return settings;
    }

    public void setPurchaseFlag(boolean flag){
        //Sets whether or not the purchase has been made.
        prefsEditor.putBoolean(purchaseFlag, flag).commit();
    }
    /**
     * false until setPurchaseFlag(true) has been committed.
     */
    public boolean getPurchaseFlag(){
        //Gets whether or not the purchase has been made.
        return appSharedPrefs.getBoolean(purchaseFlag, false);
    }

    public void setViewType(int flag){
        //Sets the stored view type.
        prefsEditor.putInt(viewType, flag).commit();
    }
    public int getViewType(){
        //Gets the stored view type, 2 by default.
        return appSharedPrefs.getInt(viewType,2);
    }

    public boolean getNeverFlag(){
        //Gets if the user has never wanted to rate the app.
        return appSharedPrefs.getBoolean(neverFlag, false);
    }
    public void setNeverFlag(boolean flag){
        //Sets whether or not the user has clicked the "never" button
        prefsEditor.putBoolean(neverFlag, flag).commit();
    }

    public boolean getRatingFlag(){
        //Gets if the user has clicked on the rate now button
        return appSharedPrefs.getBoolean(ratingFlag, false);
    }
    public void setRatingFlag(boolean flag){
        //Sets whether or not the user has clicked on the rate now button
        prefsEditor.putBoolean(ratingFlag, flag).commit();
    }

    public void setVideoCount(int count){
        //Sets the stored video count.
        prefsEditor.putInt(videoCount, count).commit();
    }

    /**
     * 0 until a count has been stored.
     */
    public int getVideoCount(){
        //Gets the stored video count.
        return appSharedPrefs.getInt(videoCount,0);
    }

    public void setCounter(int count){
        //Sets the stored counter.
        prefsEditor.putInt(COUNTER, count).commit();
    }

    public int getCounter(){
        //Gets the stored counter.
        return appSharedPrefs.getInt(COUNTER,0);
    }


}
