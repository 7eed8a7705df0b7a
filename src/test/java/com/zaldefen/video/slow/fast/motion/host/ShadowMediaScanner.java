package com.zaldefen.video.slow.fast.motion.host;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The system's scanner, as a test shadow: {@code @Config(shadows = ShadowMediaScanner.class)}.
 * Each path gets its store row anew (none if the file is gone) through {@link MediaHost#index},
 * then the listener hears of it on the calling thread.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (int i = 0; i < paths.length; i++) {
			android.net.Uri uri = MediaHost.index(paths[i], mimeTypes == null ? null : mimeTypes[i]);
			if (callback != null)
				callback.onScanCompleted(paths[i], uri);
		}
	}
}
