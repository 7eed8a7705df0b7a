/*
 * Builds the first menu page from fragment_main1: eight tool buttons and four "creations" buttons,
 * each a LinearLayout given a press tint. A tool button writes its number to
 * AppFlags.activityType, then asks the static MainActivity.activityContext to open
 * ActivityVideoGallery for a result. The result therefore comes back to MainActivity while the
 * number waits in the shared static field. A creations button just opens its list activity. Every
 * handler uses MainActivity.activityContext, so that field must be set before any button is
 * pressed.
 */
package com.zaldefen.video.slow.fast.motion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.ActivityImageOutput;
import com.zaldefen.video.slow.fast.motion.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.rotateflip.ActivityRotateFlipCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.slowfast.ActivitySlowFastCreations;
import com.zaldefen.video.slow.fast.motion.videogallery.ActivityVideoGallery;

/**
 * Holds no state of its own beyond view references, and those are reassigned each time the view is
 * created.
 */
public class Fragment_Main1 extends Fragment {	

	/**
	 * Tool buttons; each click stores a different activity-type number before opening the video
	 * picker.
	 */
	LinearLayout btnSlow,btnFast,btnRotate, btnFlip, btnMp3, btnImage, btnAddAudio,btnReverse;
    /**
     * Buttons that open the saved-output lists; these use plain startActivity and wait for no
     * result.
     */
    LinearLayout btnSlowFast_Creations, btnRotateFlip_Creations, btnAudioImage_Creations, btnAddAudioReverse_Creations;
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to container
		// itself.
		View rootView = inflater.inflate(R.layout.fragment_main1, container, false);
		super.onCreate(savedInstanceState);

		btnSlow = (LinearLayout) rootView.findViewById(R.id.btnSlowMotion);
		btnFast = (LinearLayout) rootView.findViewById(R.id.btnFastMotion);  
		btnRotate = (LinearLayout) rootView.findViewById(R.id.btnRotate);	
		btnFlip = (LinearLayout) rootView.findViewById(R.id.btnFlip); 
		btnMp3 = (LinearLayout) rootView.findViewById(R.id.btnGetMp3);  
		btnImage = (LinearLayout) rootView.findViewById(R.id.btnGetImage); 
		btnAddAudio = (LinearLayout) rootView.findViewById(R.id.btnAddAudio);
		btnReverse = (LinearLayout) rootView.findViewById(R.id.btnReverse); 
		
		
		// Each button needs a background drawable, because the touch handler calls getBackground()
		// and would throw on null.
		buttonEffect(btnSlow);
		buttonEffect(btnFast);
		buttonEffect(btnRotate);
		buttonEffect(btnFlip);
		buttonEffect(btnMp3);
		buttonEffect(btnImage);
		buttonEffect(btnAddAudio);
		buttonEffect(btnReverse);
		
		btnSlowFast_Creations= (LinearLayout) rootView.findViewById(R.id.btnMySlowFastCreation);
		btnRotateFlip_Creations= (LinearLayout) rootView.findViewById(R.id.btnMyRotateFlipCreation);
		btnAudioImage_Creations= (LinearLayout) rootView.findViewById(R.id.btnMyAudioImageCreation);
		btnAddAudioReverse_Creations= (LinearLayout) rootView.findViewById(R.id.btnMyReverseAddAudioCreation);
		
		buttonEffect(btnSlowFast_Creations);
		buttonEffect(btnRotateFlip_Creations);
		buttonEffect(btnAudioImage_Creations);
		buttonEffect(btnAddAudioReverse_Creations);

		// Example: tapping Slow stores 1, and the value stays 1 until another tool button, here or
		// in Fragment_Main2, writes a new one.
		btnSlow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// All eight tool buttons launch the same picker with the same extra and request
				// code RESULT_LOAD_VIDEO. This shared static code (1–8 here, 11–16 in Fragment_Main2) is the
				// only thing that tells the launches apart, so it must be set before
				// startActivityForResult.
				AppFlags.activityType = 1;
				Intent intent = new Intent(MainActivity.activityContext,ActivityVideoGallery.class);
				// Every tool launch sets adsFlag to true; the relaunch in alertDialogGallery does
				// not add it.
				intent.putExtra("adsFlag", true);
				// This is started from the activity, not the fragment, so the result goes to
				// MainActivity's onActivityResult.
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);
			}

		});

		// Same launch as Slow except for the number 2; the eight handlers differ only in this
		// value.
		btnFast.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				AppFlags.activityType = 2;
				Intent intent = new Intent(MainActivity.activityContext,ActivityVideoGallery.class);
				intent.putExtra("adsFlag", true);
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);
			}

		});
		
		btnRotate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				AppFlags.activityType = 3;
				Intent intent = new Intent(MainActivity.activityContext,ActivityVideoGallery.class);
				intent.putExtra("adsFlag", true);
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO); 
			}
		
		});
		
		btnFlip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				AppFlags.activityType = 4;
				Intent intent = new Intent(MainActivity.activityContext,ActivityVideoGallery.class);
				intent.putExtra("adsFlag", true);
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);
				}
		
		});

		btnMp3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				AppFlags.activityType = 5;
				Intent intent = new Intent(MainActivity.activityContext,ActivityVideoGallery.class);
				intent.putExtra("adsFlag", true);
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);
			}
		
		});
		
		btnImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				AppFlags.activityType = 6;
				Intent intent = new Intent(MainActivity.activityContext,ActivityVideoGallery.class);
				intent.putExtra("adsFlag", true);
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);

			}
		
		});
		
		btnAddAudio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				AppFlags.activityType = 7;
				Intent intent = new Intent(MainActivity.activityContext,ActivityVideoGallery.class);
				intent.putExtra("adsFlag", true);
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);
			}
		
		});
		
		btnReverse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				AppFlags.activityType = 8;
				Intent intent = new Intent(MainActivity.activityContext,ActivityVideoGallery.class);
				intent.putExtra("adsFlag", true);
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);
			}
		
		});
		
		// No request code or activityType is involved here, and nothing is returned to
		// MainActivity.
		btnSlowFast_Creations.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Intent i = new Intent(MainActivity.activityContext, ActivitySlowFastCreations.class);
				MainActivity.activityContext.startActivity(i);
			}
		
		});
		
		btnRotateFlip_Creations.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Intent i = new Intent(MainActivity.activityContext, ActivityRotateFlipCreations.class);
				MainActivity.activityContext.startActivity(i);
			}
		
		});
		btnAudioImage_Creations.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Intent i = new Intent(MainActivity.activityContext, ActivityImageOutput.class);
				MainActivity.activityContext.startActivity(i);
			}
		
		});
		btnAddAudioReverse_Creations.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Intent i = new Intent(MainActivity.activityContext, ActivityReverseAddAudioCreations.class);
				MainActivity.activityContext.startActivity(i);
			}
		
		});
		
		
		
		return rootView;

		
	}
	
	/**
	 * setCancelable(false) means back presses and outside taps do not close the dialog, so the
	 * user must choose Yes or No.
	 */
	public void alertDialogGallery() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.activityContext);

		// set title
		alertDialogBuilder.setTitle("Info");


		alertDialogBuilder.setMessage("Video should be more than 1 second.Try Again");
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)


			{
				// This relaunch writes neither AppFlags.activityType nor adsFlag, so the number
				// stored by the last tool button still stands when the result arrives.
				Intent intent = new Intent(MainActivity.activityContext,ActivityVideoGallery.class);

				// As the buttons above, the launch goes through MainActivity, so its
				// onActivityResult handles the result.
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);

			}
		});

		alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) 
			{
				// cancel() dismisses the dialog; no cancel listener is set, so nothing else runs.
				dialog.cancel();
			}
		});




		// create alert dialog

		AlertDialog alertDialog = alertDialogBuilder.create();

		// set icon
		alertDialog.setIcon(R.drawable.info);

		// show it

		alertDialog.show();
	}
	
	// Darkens the button background while it is pressed
	private void buttonEffect(View button){
        // Only the button's background drawable is tinted; child views inside the LinearLayout
        // draw unchanged.
        button.setOnTouchListener(new View.OnTouchListener() {
        	
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {                 
                        // 0x4D000000 is an ARGB colour, translucent black. SRC_ATOP keeps the
                        // drawable's own transparency, so only the background's visible pixels
                        // darken.
                        v.getBackground().setColorFilter(0x4D000000,PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                // CANCEL is handled together with UP so the tint clears when a parent takes over
                // the gesture; otherwise the button would stay dark.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: 
                {
                	v.getBackground().clearColorFilter();
                	v.invalidate();
                    break;
                }
                }
                // Returning false leaves the event unconsumed, so the view's normal handling still
                // runs and the click listeners set in onCreateView still fire.
                return false;
            }
        });
    }

}
