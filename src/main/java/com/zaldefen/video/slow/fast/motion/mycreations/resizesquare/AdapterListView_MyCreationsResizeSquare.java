/*
 * Hands every row's views, thumbnail, play and share to AdapterMyCreations; the only piece added
 * here is where a delete tap goes.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.resizesquare;

import android.content.Context;

import com.zaldefen.video.slow.fast.motion.mycreations.AdapterMyCreations;

import java.util.ArrayList;

/**
 * One-column list of the videos of ActivityResizeSquareCreations; delete goes to that screen.
 */
public class AdapterListView_MyCreationsResizeSquare extends AdapterMyCreations<MyCreationsMediaModelResizeSquare> {

	/**
	 * The list layout keeps its sizes from the layout; context must still be an Activity.
	 */
	public AdapterListView_MyCreationsResizeSquare(Context context, int layoutId, ArrayList<MyCreationsMediaModelResizeSquare> list) {
		super(context, layoutId, list);
	}

	@Override
	protected void deleteVideo(String path) {
		// A static call, so this adapter holds no reference to the screen.
		ActivityResizeSquareCreations.deleteVideo(path);
	}
}
