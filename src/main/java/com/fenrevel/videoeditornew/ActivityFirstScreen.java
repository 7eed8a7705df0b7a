/*
 * Home screen of a video editor that routes the user to one of eight editing tools and to four
 * lists of saved output. Each tool button stores a numeric tool code in the shared static
 * AppFlags.activityType and opens the video gallery. When the gallery returns, onActivityResult
 * reads the chosen path from ActivityVideoGallery.videoUri, checks its length, and starts the
 * editor that matches the stored code. The screen also shows a banner and a reloading interstitial
 * ad, reopens the progress screen while a conversion runs, and now and then asks the user to rate
 * the app.
 */
package com.fenrevel.videoeditornew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.ActivityImageOutput;
import com.zaldefen.video.slow.fast.motion.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.rotateflip.ActivityRotateFlipCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.slowfast.ActivitySlowFastCreations;
import com.zaldefen.video.slow.fast.motion.videogallery.ActivityVideoGallery;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityGrabFrame;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerAddAudio;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerFlip;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerMp3;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerReverse;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerRotate;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerSlowFast;

public class ActivityFirstScreen extends Activity {

	LinearLayout btnSlow, btnFast;
	LinearLayout btnRotate, btnFlip;
	LinearLayout btnMp3, btnImage,btnAddAudio;
	/**
	 * Each row layout acts as a button; none is a Button widget except btnMore.
	 */
	LinearLayout btnSlowFast_Creations, btnRotateFlip_Creations,btnReverse,btnAudioImage_Creations,btnAddAudioReverse_Creations;

	/**
	 * Request codes that onActivityResult uses to tell apart the gallery, an editor screen and the
	 * progress screen; they only need to differ from each other.
	 */
	private static final int RESULT_LOAD_VIDEO = 1111;
	private static final int RESULT_TRIMMER_ACTIVITY = 2222;
	private static final int RESULT_PROGRESS_ACTIVITY = 3333;
	private String videoPath;
	private Settings setting;
	Button btnMore;
	/**
	 * Holds the latest created instance so static helpers such as convertToDp can reach resources
	 * without being passed a Context.
	 */
	public static ActivityFirstScreen context;
	/**
	 * Public and static, so any class can reach the same interstitial; its listener loads a fresh
	 * ad after each close.
	 */
	public static InterstitialAd interstitial;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_screen2);
		context = this;
		setting = Settings.getSettings(this);
		// A conversion that is still running takes over the launch: the progress screen opens
		// first, and its RESULT_OK later finishes this activity.
		if (AppFlags.isVideoConversionProgress) {
			try {
				Intent intent = new Intent(this, ActivityProgressShow.class);
				startActivityForResult(intent, RESULT_PROGRESS_ACTIVITY);
			} catch (Exception e) {
			}
		}
		// The banner stays hidden until an ad has actually loaded, so no empty space shows offline
		// or on a failed request.
		adView = (AdView) findViewById(R.id.ad);
		adView.setVisibility(View.GONE);
		if (AppFlags.isOnline(context)) {
			adView.loadAd(new AdRequest.Builder().build());
			adView.setAdListener(new com.google.android.gms.ads.AdListener() {
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}
			});
		}

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(R.string.interstitialId));
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
			@Override
			public void onAdClosed() {
				// Loading the next ad as soon as one is dismissed keeps an ad ready for the next
				// show.
				interstitial.loadAd(new AdRequest.Builder().build());
			}

		});
		interstitial.loadAd(new AdRequest.Builder().build());

		btnSlow = (LinearLayout) findViewById(R.id.btnSlowMotion);
		btnFast = (LinearLayout) findViewById(R.id.btnFastMotion);

		btnRotate = (LinearLayout) findViewById(R.id.btnRotate);
		btnFlip = (LinearLayout) findViewById(R.id.btnFlip);

		btnMp3 = (LinearLayout) findViewById(R.id.btnGetMp3);
		btnImage = (LinearLayout) findViewById(R.id.btnGetImage);
		btnAddAudio = (LinearLayout) findViewById(R.id.btnAddAudio);
		btnReverse = (LinearLayout) findViewById(R.id.btnReverse);
		btnMore = (Button) findViewById(R.id.btnInfo);

		// Gives each tappable view pressed-state shading; see buttonEffect.
		buttonEffect(btnSlow);
		buttonEffect(btnFast);
		buttonEffect(btnRotate);
		buttonEffect(btnFlip);
		buttonEffect(btnMp3);
		buttonEffect(btnImage);
		buttonEffect(btnAddAudio);
		buttonEffect(btnReverse);
		buttonEffect(btnMore);
		
		
		btnSlowFast_Creations = (LinearLayout) findViewById(R.id.btnMySlowFastCreation);
		btnRotateFlip_Creations = (LinearLayout) findViewById(R.id.btnMyRotateFlipCreation);
		
		btnAudioImage_Creations= (LinearLayout) findViewById(R.id.btnMyAudioImageCreation);
		btnAddAudioReverse_Creations= (LinearLayout) findViewById(R.id.btnMyReverseAddAudioCreation);
		
		buttonEffect(btnSlowFast_Creations);
		buttonEffect(btnRotateFlip_Creations);
		buttonEffect(btnAudioImage_Creations);
		buttonEffect(btnAddAudioReverse_Creations);


		

		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityFirstScreen.this, ActivityMoreInfo.class);
				startActivity(intent);
			}
		});

		btnSlow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The code set here decides which editor opens once the gallery returns: 1 slow, 2
				// fast, 3 rotate, 4 flip, 5 mp3, 6 frame grab, 7 add audio, 8 reverse.
				AppFlags.activityType = 1;
				Intent intent = new Intent(
						ActivityFirstScreen.this,
						ActivityVideoGallery.class);
				startActivityForResult(intent, RESULT_LOAD_VIDEO);
			}
		});
		btnFast.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppFlags.activityType = 2;
				Intent intent = new Intent(
						ActivityFirstScreen.this,
						ActivityVideoGallery.class);
				startActivityForResult(intent, RESULT_LOAD_VIDEO);
			}
		});
		btnRotate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppFlags.activityType = 3;
				Intent intent = new Intent(
						ActivityFirstScreen.this,
						ActivityVideoGallery.class);
				startActivityForResult(intent, RESULT_LOAD_VIDEO);
			}
		});
		btnFlip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppFlags.activityType = 4;
				Intent intent = new Intent(
						ActivityFirstScreen.this,
						ActivityVideoGallery.class);
				startActivityForResult(intent, RESULT_LOAD_VIDEO);
			}
		});
		btnMp3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppFlags.activityType = 5;
				Intent intent = new Intent(
						ActivityFirstScreen.this,
						ActivityVideoGallery.class);
				startActivityForResult(intent, RESULT_LOAD_VIDEO);
			}
		});
		btnImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppFlags.activityType = 6;
				Intent intent = new Intent(
						ActivityFirstScreen.this,
						ActivityVideoGallery.class);
				startActivityForResult(intent, RESULT_LOAD_VIDEO);
			}
		});
		btnAddAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppFlags.activityType = 7;
				Intent intent = new Intent(
						ActivityFirstScreen.this,
						ActivityVideoGallery.class);
				startActivityForResult(intent, RESULT_LOAD_VIDEO);
			}
		});
		btnReverse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppFlags.activityType = 8;
				Intent intent = new Intent(
						ActivityFirstScreen.this,
						ActivityVideoGallery.class);
				startActivityForResult(intent, RESULT_LOAD_VIDEO);
			}
		});
		
		
	

		// The four creation buttons open their lists directly with no result, so they skip the
		// gallery and leave activityType unchanged.
		btnSlowFast_Creations.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(ActivityFirstScreen.this, ActivitySlowFastCreations.class);
				startActivity(mainIntent);
			}
		});
		btnRotateFlip_Creations.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(ActivityFirstScreen.this, ActivityRotateFlipCreations.class);
				startActivity(mainIntent);
			}
		});
		
		btnAudioImage_Creations.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(ActivityFirstScreen.this, ActivityImageOutput.class);
				startActivity(mainIntent);
			}
		});
		btnAddAudioReverse_Creations.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(ActivityFirstScreen.this, ActivityReverseAddAudioCreations.class);
				startActivity(mainIntent);
			}
		});

		// Ask for a rating every third launch until the user has rated
		setting.setCounter(setting.getCounter() + 1);
		// The counter grows on every launch, even offline or during a conversion, so the dialog
		// can appear on the first online launch after several offline ones.
		if (AppFlags.isOnline(this)) {
			if (!AppFlags.isVideoConversionProgress) {
				// Example: launches one and two only raise the counter; on the third it reads 3,
				// the dialog shows and the counter drops to 0, so choosing Later brings it back
				// three launches on. Once the rating flag reads true the dialog is skipped.
				if (setting.getCounter() >= 3 && !setting.getRatingFlag()) {
					rateAlert();
					setting.setCounter(0);
				}
			}
		}
	}

	/**
	 * Dispatches on request code; the three checks are separate ifs, so each result is tested
	 * against all of them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// RESULT_OK from the progress screen closes this screen as well.
		if (requestCode == RESULT_PROGRESS_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
		// After an editor returns RESULT_OK with a conversion started, the progress screen follows
		// so the user can watch it.
		if (resultCode == RESULT_OK) {
			if (requestCode == RESULT_TRIMMER_ACTIVITY) {
				if (AppFlags.isVideoConversionProgress) {
					try {
						Intent intent = new Intent(this,
								ActivityProgressShow.class);
						startActivityForResult(intent, RESULT_PROGRESS_ACTIVITY);
					} catch (Exception e) {
					}

				}
			}
		}

		if (resultCode == RESULT_OK && requestCode == RESULT_LOAD_VIDEO) {
			// The gallery hands back its pick through a static field, not through the result
			// Intent, so data is not read here.
			videoPath = ActivityVideoGallery.videoUri;
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				// Any failure here, such as an unreadable source, or a missing duration that makes
				// parseLong throw NumberFormatException, falls to the catch and shows a toast.
				retriever.setDataSource(videoPath);
				String time = retriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				retriever.release();
				// Duration is in milliseconds; very short videos are rejected
				if (Long.parseLong(time) > 1500) {
					// Every editor gets the path under the key videouripath; only the slow/fast
					// editor also gets vidType to pick its mode. A code outside 1 to 8 starts
					// nothing.
					if (AppFlags.activityType == 1) {
						Intent intent = new Intent(this,
								ActivityTrimmerSlowFast.class);
						intent.putExtra("videouripath", videoPath);
						intent.putExtra("vidType", "slow");
						startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
					} else if (AppFlags.activityType == 2) {
						Intent intent = new Intent(this,
								ActivityTrimmerSlowFast.class);
						intent.putExtra("videouripath", videoPath);
						intent.putExtra("vidType", "fast");
						startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
					} else if (AppFlags.activityType == 3) {
						Intent intent = new Intent(this,
								ActivityTrimmerRotate.class);
						intent.putExtra("videouripath", videoPath);
						startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
					} else if (AppFlags.activityType == 4) {
						Intent intent = new Intent(this,
								ActivityTrimmerFlip.class);
						intent.putExtra("videouripath", videoPath);
						startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
					} else if (AppFlags.activityType == 5) {
						Intent intent = new Intent(this, ActivityTrimmerMp3.class);
						intent.putExtra("videouripath", videoPath);
						startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
					} else if (AppFlags.activityType == 6) {
						Intent intent = new Intent(this, ActivityGrabFrame.class);
						intent.putExtra("videouripath", videoPath);
						startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
					}
					else if (AppFlags.activityType == 7) {
						Intent intent = new Intent(this, ActivityTrimmerAddAudio.class);
						intent.putExtra("videouripath", videoPath);
						startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
					}
					else if (AppFlags.activityType == 8) {
						Intent intent = new Intent(this, ActivityTrimmerReverse.class);
						intent.putExtra("videouripath", videoPath);
						startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
					}
					
				} else {
					// Videos of 1500 ms or less get the dialog offering another pick.
					alertDialogGallery();
				}
			} catch (Exception e) {
				Toast.makeText(this, "Selected video not supported.",
						Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * Returns false so the touch is not consumed; the view still handles it and its click listener
	 * still fires.
	 */
	private void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// The filter lays translucent black (alpha 0x4D of 0xFF) over the background
					// while the view is pressed. Release or a cancelled touch clears it.
					v.getBackground().setColorFilter(0x4D000000,
							PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}
				}
				return false;
			}
		});
	}
	/**
	 * Not cancelable, so Back cannot dismiss it. Yes reopens the gallery while activityType keeps
	 * its value, so the new pick goes to the same editor.
	 */
	public void alertDialogGallery() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Info");
		alertDialogBuilder.setMessage("Video should be more than 1 second.Try Again");
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						Intent intent = new Intent(
								ActivityFirstScreen.this,
								ActivityVideoGallery.class);
						startActivityForResult(intent, RESULT_LOAD_VIDEO);
					}
				});

		alertDialogBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setIcon(R.drawable.info);
		alertDialog.show();

	}
	/**
	 * Multiplies by screen density and rounds to nearest: 10 at density 2.0 gives 10 * 2.0 + 0.5 =
	 * 20.5, cast to 20. The static context is tried first, and the passed Context is used only if
	 * that throws, for example while context is still null.
	 */
	public static int convertToDp(int pixValue, Context c) {
		int value = 0;
		try {
			float scale = context.getResources().getDisplayMetrics().density;
			value = (int) (pixValue * scale + 0.5f);
		} catch (Exception e) {
			float scale = c.getResources().getDisplayMetrics().density;
			value = (int) (pixValue * scale + 0.5f);
		}
		return value;
	}

	/**
	 * Set in onCreate; the lifecycle methods below forward pause, resume and destroy to it, with
	 * null checks in case they run first.
	 */
	AdView adView;

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Exceptions from destroying the banner are swallowed so super.onDestroy always runs.
		try {
			if (adView != null) {
				adView.destroy();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	
	/**
	 * Neither button changes the launch counter; onCreate has already reset it before this is
	 * shown.
	 */
	public void rateAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Rating!");
		builder.setCancelable(false);
		builder.setMessage("Please Rate us in Play Store.");
		builder.setPositiveButton("Rate Now",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The flag is stored before the store opens, so the request stops even if
						// the user leaves the store without rating.
						setting.setRatingFlag(true);
						// The market scheme opens the store app; when no app can handle it,
						// ActivityNotFoundException leads to the web page in a browser.
						try {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.zaldefen.video.slow.fast.motion")));
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=com.zaldefen.video.slow.fast.motion")));
						}

					}
				});

		// Later only closes the dialog, leaving the rating flag false so the counter can trigger
		// it again.
		builder.setNegativeButton("Later",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
