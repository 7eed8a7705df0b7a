/*
 * Fills the Robolectric media store with audio rows under several CE_VideoEditor folders and
 * checks the two listing helpers. Each helper must return only its own folder's files, leave out
 * zero-size files and sort by date added, newest first. Each helper's duration formatter must give
 * minutes and two-digit seconds. The row helper makes each insert, and MediaHost.install() is
 * called before any row goes in.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.audioimage.audio.files;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.MediaItemMergeAudio;
import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.UtilFunctionsMergeAudio;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilFunctionsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one media store row whose _data path is /sdcard/CE_VideoEditor/FOLDER/NAME, with the
     * size, date added and duration given.
     */
    private void row(String folder, String name, long size, long added, long duration) {
        ContentValues v = new ContentValues();
        v.put("_data", "/sdcard/CE_VideoEditor/" + folder + "/" + name);
        v.put("_size", size);
        v.put("date_added", added);
        v.put("duration", duration);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Test
    public void eachListHoldsItsOwnFolderNonEmptyNewestFirst() {
        MediaHost.install();
        row("MyAudio", "old.mp3", 900, 100, 125000);
        row("MyMergeAudios", "merged.mp3", 900, 150, 4000);
        row("MyAudio", "new.mp3", 900, 200, 3000);
        // This row is the newest in MyAudio but has size 0, so the list below must leave it out.
        row("MyAudio", "empty.mp3", 0, 300, 0);
        row("Music", "other.mp3", 900, 400, 3000);

        ArrayList<MediaItem> audio = UtilFunctions.listOfSongs(context);
        // new.mp3 (added 200) comes before old.mp3 (added 100); the Music and MyMergeAudios rows
        // belong to other lists.
        assertEquals(2, audio.size());
        assertEquals("/sdcard/CE_VideoEditor/MyAudio/new.mp3", audio.get(0).getPath());
        assertEquals("/sdcard/CE_VideoEditor/MyAudio/old.mp3", audio.get(1).getPath());
        // 125000 ms is 125 s, that is 2 min 5 s.
        assertEquals("2:05", UtilFunctions.getDuration(audio.get(1).getDuration()));

        ArrayList<MediaItemMergeAudio> merged = UtilFunctionsMergeAudio.listOfSongs(context);
        assertEquals(1, merged.size());
        assertEquals("/sdcard/CE_VideoEditor/MyMergeAudios/merged.mp3", merged.get(0).getPath());
        // 4000 ms gives 0 min and 4 s, with the seconds padded to two digits.
        assertEquals("0:04", UtilFunctionsMergeAudio.getDuration(merged.get(0).getDuration()));
    }
}
