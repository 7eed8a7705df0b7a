/*
 * Lets the user restyle one image file and save the result as a JPEG. The file path arrives as an
 * intent extra, and the image is decoded once into a square view sized from the screen; every
 * effect, rotation and background color is then applied on top of that untouched decode. An effect
 * tap runs a background task that copies the base bitmap, applies one filter and re-applies the
 * stored rotation before the result is shown. A separate task renders each filter once on a small
 * thumbnail to decorate the effect buttons. Shared fields tie the handlers together: angle records
 * rotations, tempBitmap holds what is displayed, and two id fields remember which color and effect
 * button carry the 4-pixel selection margin.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.audioimage;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.ImageEffects;
import com.fenrevel.videoeditornew.ScalingUtilities;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zaldefen.video.slow.fast.motion.MainActivity;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.ui.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Expects the launching intent to carry a readable file path under the extra "imagePath", because
 * onCreate reads its EXIF data and decodes it before any user input. The finish button, Back and
 * onDestroy each set RESULT_OK with an empty intent.
 */
public class ActivitEditImage extends Activity {
	/**
	 * Square display view. Its drawing cache, not tempBitmap, is what Done saves, so the chosen
	 * background color appears in the saved JPEG wherever the image leaves the square uncovered.
	 */
	TouchImageView selectedImageView;
	Button effect;
	Button bckcolor;
	ImageButton effect1,effect4,effect7,effect9,effect11,effect12;
	ImageButton effect13,effect14,effect16,effect17,effect21,effect24;
	ImageButton effect25,effect26,effect27,effect28,effect32,effect41,effect42,effect43;
	ScalingUtilities scalingUtilities = new ScalingUtilities();
	/**
	 * Side length in pixels of the square view and of the decode target: the shorter screen side,
	 * reduced in onCreate for small screens and medium density.
	 */
	int dimension;
	/**
	 * bitmap is the base decode that every effect starts from; the shown handlers only copy it or
	 * draw from it. tempBitmap is whatever is on screen, replaced by each effect and rotation.
	 */
	Bitmap tempBitmap, bitmap;
	String imagePath;
	/**
	 * Public and static, so it outlives this instance and is readable from other classes. Only the
	 * Done handler writes it.
	 */
	public static Bitmap selectedBitmap;
	/**
	 * Small square thumbnail, dpToPx(70) on each side, from which every effect-button preview is
	 * derived. The first effect button shows it unfiltered.
	 */
	Bitmap effectBitmap;
	Configuration config;
	ViewGroup.LayoutParams prm;
	String imageLoc;
	/**
	 * EXIF rotation in degrees (0, 90, 180 or 270), passed to each decode of the image file so the
	 * decoder can turn it upright.
	 */
	int orientation;
	/**
	 * Filtered thumbnails written by EffectsAsynctaskActivity on a worker thread and read only in
	 * its onPostExecute, which AsyncTask runs on the main thread after doInBackground returns.
	 */
	Bitmap copyBitmap1, copyBitmap2, copyBitmap3, copyBitmap4,  copyBitmap5;
	Bitmap copyBitmap6, copyBitmap7, copyBitmap8, copyBitmap9,  copyBitmap10;
	Bitmap copyBitmap11,copyBitmap12, copyBitmap13, copyBitmap14, copyBitmap15;
	Bitmap copyBitmap16, copyBitmap17, copyBitmap18,copyBitmap19;
	boolean rotateFlag;
	Bitmap bMapRotate;
	/**
	 * Rotation in degrees added by rotate taps, kept in 0..270 in steps of 90. Every effect
	 * re-applies it, so choosing a filter does not undo earlier rotations.
	 */
	int angle = 0;
	/**
	 * Id of the color button that currently has the selection margin. It starts at ci0, and
	 * onCreate immediately moves the mark to ci3.
	 */
	int checkColorId=R.id.ci0;
	/**
	 * Id of the effect button that currently has the selection margin; starts at effect1, matching
	 * the preview task's initial mark.
	 */
	int checkEffectid=R.id.effect1;
	Settings settings;
	/**
	 * Stays null when the purchase flag is set, which is why each lifecycle method checks it
	 * before forwarding calls.
	 */
	AdView adView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_image);
		// Moves the selection margin from the initial ci0 to ci3 before any listener exists. Only
		// the mark changes here; the view's background color is left as the layout defines it.
		setCheckMark((Button)findViewById(R.id.ci3));
		settings = Settings.getSettings(this);
		// Ads are shown only without the purchase flag. A preloaded interstitial is shown if it is
		// ready, and the banner stays GONE until its first ad loads, so no empty space is reserved
		// for it.
		if (!settings.getPurchaseFlag()) {
			if(MainActivity.interstitial!=null){
				if(MainActivity.interstitial.isLoaded())
					MainActivity.interstitial.show();
			}
			adView=(AdView)findViewById(R.id.ad);
			adView.setVisibility(View.GONE);
			// The banner request is made only when online; offline the banner simply stays hidden.
			if (AppFlags.isOnline(this)){
			adView.loadAd(new AdRequest.Builder().build());
			adView.setAdListener(new AdListener() {
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}
			});
			}
		}
		selectedImageView = (TouchImageView) findViewById(R.id.displayView);
		dimension = getDimension();
		prm = selectedImageView.getLayoutParams();
		config = getResources().getConfiguration();
		// screenLayout packs several fields, and SCREENLAYOUT_SIZE_MASK isolates the size class.
		// Both reductions can apply: a 320x480 small mdpi screen gives 320 - 70 - 35 = 215 pixels,
		// because convertToDp multiplies by density 1.0 there.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			dimension = dimension - convertToDp(70);
		}
		if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			dimension = dimension - convertToDp(35);
		}
		// Width and height are set equal so the view is square, matching the square decode target
		// used below.
		prm.width = dimension;
		prm.height = dimension;
		selectedImageView.setLayoutParams(prm);
		effect1 = (ImageButton) findViewById(R.id.effect1);
		effect4 = (ImageButton) findViewById(R.id.effect4);
		effect7 = (ImageButton) findViewById(R.id.effect7);
		effect9 = (ImageButton) findViewById(R.id.effect9);
		effect11 = (ImageButton) findViewById(R.id.effect11);
		effect12 = (ImageButton) findViewById(R.id.effect12);
		effect13 = (ImageButton) findViewById(R.id.effect13);
		effect14 = (ImageButton) findViewById(R.id.effect14);
		effect16 = (ImageButton) findViewById(R.id.effect16);
		effect17 = (ImageButton) findViewById(R.id.effect17);
		effect21 = (ImageButton) findViewById(R.id.effect21);
		effect24 = (ImageButton) findViewById(R.id.effect24);
		effect25 = (ImageButton) findViewById(R.id.effect25);
		effect26 = (ImageButton) findViewById(R.id.effect26);
		effect27 = (ImageButton) findViewById(R.id.effect27);
		effect28 = (ImageButton) findViewById(R.id.effect28);
		effect32 = (ImageButton) findViewById(R.id.effect32);
		effect41 = (ImageButton) findViewById(R.id.effect41);
		effect42 = (ImageButton) findViewById(R.id.effect42);
		effect43 = (ImageButton) findViewById(R.id.effect43);
		imagePath = getIntent().getStringExtra("imagePath");
		
		// Orientation is read before decoding so the image is upright from the start. Rotations
		// chosen on this screen then stack on top of it through angle.
		orientation = getExifOrientation(imagePath);
		
		// Decodes the file to fit the dimension x dimension square; this decode becomes the base
		// for every effect.
		bitmap = scalingUtilities.decodeResourceFromURI(dimension, dimension, ScalingUtilities.ScalingLogic.FIT, this, 
				Uri.fromFile(new File(imagePath)),orientation);
		selectedImageView.setImageBitmap(bitmap);
		// Display and base start as the same object. Effects and rotations assign new bitmaps to
		// tempBitmap, so bitmap keeps the plain decode.
		tempBitmap = bitmap;
		// Gives the four toolbar buttons a pressed tint. The touch listener returns false, so
		// their click handlers still run.
		ActivitEditImage.buttonEffect((Button)findViewById(R.id.editbitmapdone));
		ActivitEditImage.buttonEffect((Button)findViewById(R.id.editBitmapEffects));
		ActivitEditImage.buttonEffect((Button)findViewById(R.id.editBitmapRotate));
		ActivitEditImage.buttonEffect((Button)findViewById(R.id.editBitmapbckgrnd));
		effect = (Button) findViewById(R.id.editBitmapEffects); //effects
		bckcolor = (Button) findViewById(R.id.editBitmapbckgrnd); //background color
		effect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				effectsVisible(v);
			}
		});
		bckcolor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bckgrndVisible(v);
			}
		});
		// Done saves what the view draws, background color included, rather than tempBitmap. The
		// cache bitmap belongs to the view and is released when caching is switched off at the
		// end, so a copy is taken first.
		findViewById(R.id.editbitmapdone).setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
			selectedImageView.setDrawingCacheEnabled(true);
			selectedBitmap = selectedImageView.getDrawingCache();
			try{
				selectedBitmap= selectedBitmap.copy(selectedBitmap.getConfig(), selectedBitmap.isMutable());
			}
			catch(Exception e){
				System.gc();
				selectedBitmap=scalingUtilities.createScaledBitmap(selectedBitmap, selectedBitmap.getWidth(), selectedBitmap.getHeight(),ScalingUtilities.ScalingLogic.FIT);
				selectedBitmap= selectedBitmap.copy(selectedBitmap.getConfig(), true);
				System.gc();
			}
			// Save errors are swallowed here, so the user learns of success only through the toast
			// inside saveImage.
			try{saveImage(selectedBitmap);}
			catch(Exception e){}
			selectedImageView.setDrawingCacheEnabled(false);
		  }
		});
		// Effect previews are 70 dp squares; on a screen with xdpi 320 this is round(70 * 320 /
		// 160) = 140 pixels.
		int pixDimension = dpToPx(70);
		try {
			effectBitmap = scalingUtilities.decodeResource(getResources(),R.drawable.effect_thumb, pixDimension, pixDimension, ScalingUtilities.ScalingLogic.FIT);
		} catch (Exception e) {
			effectBitmap = scalingUtilities.decodeResourceFromURI(pixDimension, pixDimension, ScalingUtilities.ScalingLogic.CROP, this, Uri.fromFile(new File(imagePath)), orientation);
		}
		
		// Previews are rendered in the background. The task reads effectBitmap, so it must start
		// after the decode above has assigned it.
		new EffectsAsynctaskActivity().execute();
		// Runs the first effect button's click handler as a user tap would, so the first display
		// passes through the same path as any later effect choice.
		findViewById(R.id.effect1).performClick();
	}
	/**
	 * Turns a dp count into pixels by multiplying by the display density and rounding half up.
	 * Example: 70 at density 1.5 gives (int)(105 + 0.5) = 105.
	 */
	private int convertToDp(int pixValue) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) ((pixValue) * scale + 0.5f);
	}
	/**
	 * Rotates what is currently shown by a further 90 degrees clockwise, so an applied effect is
	 * kept. It records the turn in angle so that a later effect, rebuilt from bitmap, lands at the
	 * same orientation.
	 */
	public void rotateBitmap(View v) {
		Matrix matrix = new Matrix();
		// angle cycles 0, 90, 180, 270 and back to 0: the fourth tap yields 360, which exceeds 270
		// and resets it.
		angle += 90;
		if (angle > 270)
			angle = 0;
		// The matrix always holds 90 degrees, not angle, because tempBitmap already contains the
		// earlier turns.
		matrix.postRotate(90);
		tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(),
				tempBitmap.getHeight(), matrix, true);
		selectedImageView.setImageBitmap(tempBitmap);
	}
	/**
	 * Shows the effect strip and hides the color strip. INVISIBLE keeps the hidden strip's layout
	 * space, unlike GONE.
	 */
	public void effectsVisible(View v) {
		findViewById(R.id.freecolorScroll).setVisibility(View.INVISIBLE);
		findViewById(R.id.effectscrollview).setVisibility(View.VISIBLE);
	}
	/**
	 * Counterpart of effectsVisible: shows the color strip instead.
	 */
	public void bckgrndVisible(View v) {
		findViewById(R.id.effectscrollview).setVisibility(View.INVISIBLE);
		findViewById(R.id.freecolorScroll).setVisibility(View.VISIBLE);
	}
	/**
	 * Click handler for the color buttons. Each button's tag holds the color text, and
	 * Color.parseColor throws IllegalArgumentException for text it cannot parse, so every tag must
	 * be in a form such as #RRGGBB. Every case marks the tapped button and paints the view's
	 * background. Ids outside ci0 to ci36 match no case and change nothing.
	 */
	public void setBckColor(View v) {
		int id = v.getId();
		// Read once before the switch so a single cast serves every case.
		String color = (String) v.getTag();
		switch (id) {
		case R.id.ci0:
			setCheckMark((Button)findViewById(R.id.ci0));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci1:
			setCheckMark((Button)findViewById(R.id.ci1));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci2:
			setCheckMark((Button)findViewById(R.id.ci2));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci3:
			setCheckMark((Button)findViewById(R.id.ci3));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci4:
			setCheckMark((Button)findViewById(R.id.ci4));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci5:
			setCheckMark((Button)findViewById(R.id.ci5));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci6:
			setCheckMark((Button)findViewById(R.id.ci6));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci7:
			setCheckMark((Button)findViewById(R.id.ci7));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci8:
			setCheckMark((Button)findViewById(R.id.ci8));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci9:
			setCheckMark((Button)findViewById(R.id.ci9));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci10:
			setCheckMark((Button)findViewById(R.id.ci10));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci11:
			setCheckMark((Button)findViewById(R.id.ci11));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci12:
			setCheckMark((Button)findViewById(R.id.ci12));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci13:
			setCheckMark((Button)findViewById(R.id.ci13));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci14:
			setCheckMark((Button)findViewById(R.id.ci14));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci15:
			setCheckMark((Button)findViewById(R.id.ci15));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci16:
			setCheckMark((Button)findViewById(R.id.ci16));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci17:
			setCheckMark((Button)findViewById(R.id.ci17));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci18:
			setCheckMark((Button)findViewById(R.id.ci18));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci19:
			setCheckMark((Button)findViewById(R.id.ci19));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci20:
			setCheckMark((Button)findViewById(R.id.ci20));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci21:
			setCheckMark((Button)findViewById(R.id.ci21));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci22:
			setCheckMark((Button)findViewById(R.id.ci22));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci23:
			setCheckMark((Button)findViewById(R.id.ci23));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci24:
			setCheckMark((Button)findViewById(R.id.ci24));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci25:
			setCheckMark((Button)findViewById(R.id.ci25));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci26:
			setCheckMark((Button)findViewById(R.id.ci26));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci27:
			setCheckMark((Button)findViewById(R.id.ci27));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci28:
			setCheckMark((Button)findViewById(R.id.ci28));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci29:
			setCheckMark((Button)findViewById(R.id.ci29));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci30:
			setCheckMark((Button)findViewById(R.id.ci30));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci31:
			setCheckMark((Button)findViewById(R.id.ci31));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci32:
			setCheckMark((Button)findViewById(R.id.ci32));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci33:
			setCheckMark((Button)findViewById(R.id.ci33));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci34:
			setCheckMark((Button)findViewById(R.id.ci34));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci35:
			setCheckMark((Button)findViewById(R.id.ci35));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.ci36:
			setCheckMark((Button)findViewById(R.id.ci36));
			selectedImageView.setBackgroundColor(Color.parseColor(color));
			break;
		}
	}

	/**
	 * Marks a color button by giving it 4-pixel margins inside a MATCH_PARENT LinearLayout slot,
	 * and removes the margins from the previously marked button. Tapping the marked button again
	 * only reapplies the same margins. The stored previous id must resolve to a Button in this
	 * layout, because its lookup is cast and used without a null check.
	 */
	private void setCheckMark(Button v) {
		int colorId = v.getId();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
 		params.setMargins(4, 4, 4, 4);
 		v.setLayoutParams(params);
 		if(checkColorId!=colorId){
 		Button b = (Button)findViewById(checkColorId);
 		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
 		params2.setMargins(0, 0, 0, 0);
 		b.setLayoutParams(params2);
 		// Updated only after the old button is reset, so checkColorId names the one marked button.
 		checkColorId=colorId;
 		}
	}

	/**
	 * Click handler for the effect buttons. Each case opens a progress dialog; on a worker thread
	 * it copies the unfiltered base bitmap, applies one filter and rotates by angle.
	 * onPostExecute, on the main thread, shows the result, moves the effect mark and closes the
	 * dialog. Starting from bitmap each time means effects replace each other instead of stacking.
	 */
	public void setEffect(View v) {
		int id = v.getId();
		// Built on the main thread at tap time, so a rotation made while a task is running does
		// not change that task's result.
		final Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		switch (id) {
		case R.id.effect1:
			// The try covers only opening the dialog and starting the task; exceptions thrown
			// inside doInBackground are not caught here.
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// The plain choice: no filter, only the stored rotation applied to the
						// base bitmap.
						tempBitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						setCheckMarkEffect(R.id.effect1);
						prgDialog.cancel();
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect43:// emboss
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Copies first so the filter cannot alter bitmap, which every later
						// selection reuses.
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						tempBitmap = ImageEffects.emboss(tempBitmap);
						// Rotation follows the filter, so the filter always sees the image in its
						// decoded orientation.
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect43);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect4:// GreyScale
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						tempBitmap = ImageEffects.doGreyscale(tempBitmap);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						setCheckMarkEffect(R.id.effect4);
						prgDialog.cancel();
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect7:// inverts
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						tempBitmap = ImageEffects.doInvert(tempBitmap);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						setCheckMarkEffect(R.id.effect7);
						prgDialog.cancel();
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect9:// reflections
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null); 
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						// The rotation step reads the filtered bitmap's own width and height, so
						// it does not assume the filter kept the size.
						tempBitmap = ImageEffects.applyReflection(tempBitmap);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						setCheckMarkEffect(R.id.effect9);
						prgDialog.cancel();
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect11:// Colorfilter1 blue
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						// The shading cases 11, 12, 13, 14, 16 and 17 differ only in the color
						// constant passed.
						tempBitmap = ImageEffects.applyShadingFilter(tempBitmap,Color.BLUE);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						setCheckMarkEffect(R.id.effect11);
						prgDialog.cancel();
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect12:// colorfilter2 cyan
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						tempBitmap = ImageEffects.applyShadingFilter(tempBitmap,Color.CYAN);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						setCheckMarkEffect(R.id.effect12);
						prgDialog.cancel();
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect13:// colorfilter3 green
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						tempBitmap = ImageEffects.applyShadingFilter(tempBitmap,Color.GREEN);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect13);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect14:// yellow
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						tempBitmap = ImageEffects.applyShadingFilter(tempBitmap,Color.YELLOW);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect14);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect16:// red
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						tempBitmap = ImageEffects.applyShadingFilter(tempBitmap,Color.RED);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect16);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect17:// magenta
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						tempBitmap = ImageEffects.applyShadingFilter(tempBitmap,Color.MAGENTA);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect17);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect21:// boost
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						// The same arguments are passed for this button's preview, so the
						// thumbnail matches the full-size result.
						tempBitmap = ImageEffects.boost(tempBitmap, 3,67.0f);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect21);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect24://sepia toning
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						// The five sepia-toning cases, effect24 to effect28, differ only in their
						// three double arguments. Each argument set is repeated for the matching
						// preview in EffectsAsynctaskActivity, so button and result agree.
						tempBitmap = ImageEffects.createSepiaToningEffect(tempBitmap,10, 10D, 10D, 0D);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect24);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect25://sepia toning
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						tempBitmap = ImageEffects.createSepiaToningEffect(tempBitmap,10, 0D, 10D, 0D);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect25);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect26://sepia toning
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						tempBitmap = ImageEffects.createSepiaToningEffect(tempBitmap,10, 10D, 0D, 10D);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect26);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect27://sepia toning
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						tempBitmap = ImageEffects.createSepiaToningEffect(tempBitmap,10, 0D, 0D, 10D);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect27);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect28://sepia
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						tempBitmap = ImageEffects.createSepiaToningEffect(tempBitmap,10, 10D, 5D, 5D);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect28);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect32://brightness
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						// The preview for this button uses the same value, -60.
						tempBitmap = ImageEffects.doBrightness(tempBitmap,-60);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect32);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect41:// mirror
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						// The preview for this button passes the same mode value, 2.
						tempBitmap = ImageEffects.flip(tempBitmap,2);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect41);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		case R.id.effect42:// tint
			try {
				final MyProgressDialog prgDialog=MyProgressDialog.show(this, null, null);
				AsyncTask<Void, Void, Void> asyntask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						tempBitmap = bitmap.copy(bitmap.getConfig(),bitmap.isMutable());
						tempBitmap = ImageEffects.tintImage(tempBitmap,50);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						selectedImageView.setImageBitmap(tempBitmap);
						prgDialog.cancel();
						setCheckMarkEffect(R.id.effect42);
					}
				};
				asyntask.execute();
			} catch (Exception e) {
			}
			break;
		}
	}
	/**
	 * Same margin-based mark as setCheckMark, but for effect buttons and keyed by id. Called from
	 * onPostExecute, so the mark moves only after the new image is shown. When the id is already
	 * marked, it only reapplies the margins.
	 */
	private void setCheckMarkEffect(int id) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
 		params.setMargins(4, 4, 4, 4);
 		ImageButton iv = (ImageButton)findViewById(id);
 		iv.setLayoutParams(params);
 		if(checkEffectid!=id){
 		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
 		params2.setMargins(0, 0, 0, 0);
 		iv = (ImageButton)findViewById(checkEffectid);
 		iv.setLayoutParams(params2);
 		checkEffectid=id;
 		}
	}
	/**
	 * Returns the clockwise rotation from the file's EXIF orientation tag: 90, 180 or 270 for the
	 * three pure rotation values. An unreadable file (IOException), a missing tag (default -1) or
	 * any other orientation value, including normal and mirrored, yields 0. Static; it uses no
	 * activity state.
	 */
	public static int getExifOrientation(String filepath) {
	    int degree = 0;
	    ExifInterface exif = null;
	    try {exif = new ExifInterface(filepath);
	    } catch (IOException ex) {ex.printStackTrace();}
	    if (exif != null) {
	    	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	        if (orientation != -1) {
	            switch(orientation) {
	                case ExifInterface.ORIENTATION_ROTATE_90: degree = 90; break;
	                case ExifInterface.ORIENTATION_ROTATE_180:degree = 180; break; 
	                case ExifInterface.ORIENTATION_ROTATE_270:degree = 270; break;
	                }
	        	}
	    	}
	    return degree;
	}
	/**
	 * Returns the shorter screen side in pixels, so the square fits in either orientation.
	 * Example: a 720x1280 display gives 720.
	 */
	private int getDimension() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		ActivitEditImage.this.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		if (width > height)
			width = height;
		return width;
	}
	/**
	 * Converts dp to pixels from the horizontal physical dpi rather than the density factor, so it
	 * can differ from convertToDp on the same device. With xdpi 294 and density 2.0, 70 dp gives
	 * round(70 * 294 / 160) = 129 here but 140 from convertToDp.
	 */
	public int dpToPx(int dp) 
	{
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}
	/**
	 * Re-decodes the file into bitmap with the same size and orientation as onCreate, and returns
	 * it. Later effects start from the new base, but the display is not refreshed by this call.
	 */
	public Bitmap setBitmap(){
		
		bitmap = scalingUtilities.decodeResourceFromURI(dimension, dimension, ScalingUtilities.ScalingLogic.FIT, this, 
				Uri.fromFile(new File(imagePath)),orientation);
		return bitmap;
	}
	/**
	 * Static helper that tints a view's background while a finger is down and clears the tint on
	 * release. It uses a fixed ARGB color in SRC_ATOP mode, so only the background's opaque pixels
	 * are tinted. Returning false leaves the event unconsumed, so the view's normal click handling
	 * still runs. The view must have a background drawable.
	 */
	public static void buttonEffect(View button){
	    button.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN: {
	                    v.getBackground().setColorFilter(0xe0f47521,PorterDuff.Mode.SRC_ATOP);
	                    v.invalidate();
	                    break;
	                }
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
	 * Forwards the activity lifecycle to the banner; adView is null when ads were skipped for
	 * purchasers.
	 */
	@Override
	protected void onResume() {
		if(adView!=null)
			adView.resume();
		
		super.onResume();
	}
	@Override
	protected void onPause() {
		if(adView!=null)
			adView.pause();
		super.onPause();
	}
	/**
	 * Sets RESULT_OK with an empty intent, then releases the banner if one was created.
	 */
	@Override
	protected void onDestroy() {
		try{
			Intent returnIntent = new Intent();         
            setResult(RESULT_OK, returnIntent);  
		}
		catch(Exception e){}
		if(adView!=null)
			adView.destroy();
		super.onDestroy();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Writes the bitmap as a JPEG at quality 90 into a MyImages folder under a fixed directory on
	 * external storage, creating both levels if needed. The file name embeds
	 * System.currentTimeMillis(), so saves made in different milliseconds do not overwrite each
	 * other. The path is kept in imageLoc, shown in a toast and passed to the media scanner. An
	 * IOException is swallowed, so a failed write shows no message.
	 */
	void saveImage(Bitmap myBitmap) { 
		File myDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor");
		if (!myDir.exists())
			myDir.mkdirs();
		myDir = new File(Environment.getExternalStorageDirectory()+ "/CE_VideoEditor/MyImages");
		try {
				//if not exist create folder
				if (!myDir.exists())
					myDir.mkdirs();
				String fname = "CE_Image" + System.currentTimeMillis() + ".jpg";
				imageLoc = myDir + "/" + fname;
				File file = new File(myDir, fname);
				FileOutputStream out = new FileOutputStream(file);
				myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				// Flushes and closes before the toast and the scan, so the file is complete when
				// the scanner reads it.
				out.flush();
				out.close();
				Toast.makeText(ActivitEditImage.this,"Image Saved: " + imageLoc,Toast.LENGTH_LONG).show();
				try{
					// A null MIME type array lets the scanner infer the type from the .jpg
					// extension; the empty callback ignores the scan result.
					MediaScannerConnection.scanFile(getApplicationContext(), new String[] {imageLoc},null, new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {}});
				}
				catch(Exception e){}
				
		} catch (IOException e) {}
	}
	/**
	 * Renders each filter once on the small effectBitmap and installs the results as button
	 * backgrounds. Its filters and arguments match setEffect case for case, so each button
	 * previews what it applies. The dialog opens in onPreExecute and closes at the end of
	 * onPostExecute, both on the main thread.
	 */
	private class EffectsAsynctaskActivity extends AsyncTask<Void, Void, Void> {
			MyProgressDialog prgDialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				prgDialog = MyProgressDialog.show(ActivitEditImage.this, null, null);
			}
			@Override
			protected Void doInBackground(Void... params) {
				// Each preview filters its own copy, so effectBitmap stays unfiltered for the
				// first button and for the copies that follow.
				copyBitmap1 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap1 = ImageEffects.doGreyscale(copyBitmap1);
				copyBitmap2 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap2 = ImageEffects.doInvert(copyBitmap2);
				copyBitmap3 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap3 = ImageEffects.applyReflection(copyBitmap3);
				copyBitmap4 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap4 = ImageEffects.applyShadingFilter(copyBitmap4,Color.BLUE);
				copyBitmap5 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap5 = ImageEffects.applyShadingFilter(copyBitmap5,Color.CYAN);
				copyBitmap6 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap6 = ImageEffects.applyShadingFilter(copyBitmap6,Color.GREEN);
				copyBitmap7 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap7 = ImageEffects.applyShadingFilter(copyBitmap7,Color.YELLOW);
				copyBitmap8 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap8 = ImageEffects.applyShadingFilter(copyBitmap8,Color.RED);
				copyBitmap9 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap9 = ImageEffects.applyShadingFilter(copyBitmap9,Color.MAGENTA);
				copyBitmap10 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap10 = ImageEffects.boost(copyBitmap10, 3,67.0f);
				copyBitmap11 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap11 = ImageEffects.createSepiaToningEffect(copyBitmap11,10, 10D, 10D, 0D);
				copyBitmap12 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap12 = ImageEffects.createSepiaToningEffect(copyBitmap12,10, 0D, 10D, 0D);
				copyBitmap13 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap13 = ImageEffects.createSepiaToningEffect(copyBitmap13,10, 10D, 0D, 10D);
				copyBitmap14 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap14 = ImageEffects.createSepiaToningEffect(copyBitmap14,10, 0D, 0D, 10D);
				copyBitmap15 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap15 = ImageEffects.createSepiaToningEffect(copyBitmap15,10, 10D, 5D, 5D);
				copyBitmap16 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap16 = ImageEffects.doBrightness(copyBitmap16,-60);
				copyBitmap17 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap17 = ImageEffects.flip(copyBitmap17,2);
				copyBitmap18 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap18 = ImageEffects.tintImage(copyBitmap18,50);
				copyBitmap19 = effectBitmap.copy(effectBitmap.getConfig(),effectBitmap.isMutable());
				copyBitmap19 = ImageEffects.emboss(copyBitmap19);
				return null;
			}
			/**
			 * setBackgroundDrawable is deprecated; the warning is silenced for the calls below.
			 */
			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// effect1 gets the untouched thumbnail. The pairs below follow the field
				// declaration order: copyBitmap1 goes to effect4, copyBitmap2 to effect7, and so
				// on, ending with copyBitmap19 on effect43.
				effect1.setBackgroundDrawable(new BitmapDrawable(getResources(), effectBitmap));
				// Marks effect1 as selected; if it is already marked, this only reapplies its
				// margins.
				setCheckMarkEffect(R.id.effect1);
				
				effect4.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap1));

				effect7.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap2));

				effect9.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap3));

				effect11.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap4));
				
				effect12.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap5));
				
				effect13.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap6));
				
				effect14.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap7));
				
				// effect16 also receives its preview as the foreground image, so on that button
				// the preview is drawn twice.
				effect16.setImageBitmap(copyBitmap8);
				effect16.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap8));
				
				effect17.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap9));
				
				effect21.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap10));
				
				effect24.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap11));
				
				effect25.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap12));
				
				effect26.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap13));
				
				effect27.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap14));
				
				effect28.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap15));
				
				effect32.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap16));
				
				effect41.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap17));
				
				effect42.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap18));
				
				effect43.setBackgroundDrawable(new BitmapDrawable(getResources(), copyBitmap19));
				// Errors from closing the dialog are ignored.
				try{prgDialog.cancel();}
				catch(Exception e){}
			}
		}
	/**
	 * Click handler that reports RESULT_OK with an empty intent and finishes. The result carries
	 * no extras; the saved snapshot is reachable only through selectedBitmap and the written file.
	 */
	public void actFinish(View v){
		try{
			Intent returnIntent = new Intent();         
            setResult(RESULT_OK, returnIntent);  
		}
		catch(Exception e){}
		finish();
	}
/**
 * Back also reports RESULT_OK, so the caller cannot tell Back from the finish button by result
 * code.
 */
@Override
public void onBackPressed() {
	try{
		Intent returnIntent = new Intent();         
        setResult(RESULT_OK, returnIntent);  
	}
	catch(Exception e){}
	super.onBackPressed();
}
}
