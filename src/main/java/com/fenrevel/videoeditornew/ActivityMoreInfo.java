package com.fenrevel.videoeditornew;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zaldefen.video.slow.fast.motion.R;

/**
 * Plain page about the program, opened from the home screens' info button. Back closes it.
 */
public class ActivityMoreInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_info);
	}

	public void actFinish(View v) {
		finish();
	}
}
