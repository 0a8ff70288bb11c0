package edu.valdezo.ssec.librealearth;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ViewAnimation extends Activity 
	implements View.OnClickListener,
		   	AnimationDialog.AnimationDialogListener,
		   	SeekBar.OnSeekBarChangeListener {

	/**
	 * Class constants
	 */
	private static final String TAG = "RE.VA";
	private static final int INITIAL_DURATION = 250;

	/**
	 * Class variables
	 */
	int nFrames = 6;
	/**
	 * The array is sized once from nFrames at construction. Changing nFrames later does not resize
	 * it.
	 */
	String[] imgURLs = new String[nFrames];
	private GoogleApiClient client;
	// this int represents the number of milliseconds to display each frame in the animation
	private int currentDuration = INITIAL_DURATION;
	// the current progress value of the seek bar in the AnimationDialog
	private int currentSeekVal = 50;
	// the AnimationDrawable that is made of loadedImages
	AnimationDrawable mframeAnimation = null;
	// the Bitmap images that were loaded in the DownloadImageTask AsyncTask
	ArrayList<BitmapDrawable> loadedImages = null;
	// the progress dialog shown while the images are loaded
	ProgressDialog pd = null;
	// set to true when the animation speed or the rock/loop mode has been changed
	boolean rateChanged = false;
	boolean modeChanged = false;
	// isRock specifies whether the animation will rock-back or loop
	boolean rock = false;
	// this task downloads the images and can be cancelled
	DownloadImageTask dit = null;
	// the UI buttons
	ImageButton playPauseButton, stopButton, speedButton;
	// are we currently playing or paused?
	boolean playing = true;

	/**
	 * Called when the activity is starting.  This is where most initialization should go.
	 * Create a ProgressDialog, assign this Activity's onClickListeners to a couple custom
	 * buttons, and start an AsyncTask to fetch images.
	 *
	 * This method gets all the bundled objects stored in the launching intent.
	 *
	 * @param savedInstanceState	If the activity is being re-initialized after previously being
	 *				shut down then this Bundle contains the data it most recently supplied
	 *				in onSaveInstanceState.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Need to do this to allow network traffic on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		super.onCreate(savedInstanceState);

		// get the bundled objects from the launching intent
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String currentProduct = null;
		Product p = null;
		if (bundle != null) {
			// check if we got a Product in the intent
			p = (Product) bundle.get("CURRENT_PRODUCT");
			if (p != null) {
				if (Constants.DEBUG) Log.d(TAG, "New Product: " + p.getName());
				currentProduct = p.getProductId();
			}
		}
		String map = intent.getStringExtra("MAP");
		String bounds = intent.getStringExtra("bounds");
		String size = intent.getStringExtra("size");
		ArrayList<String> times = intent.getStringArrayListExtra("times");
		if (Constants.DEBUG) Log.d(TAG, "currentProduct: " + currentProduct);
		if (Constants.DEBUG) Log.d(TAG, "bounds: " + bounds);
		if (Constants.DEBUG) Log.d(TAG, "currentTime: ");

		// set the activity content from a layout resource
		setContentView(R.layout.activity_view_animation);

		// show a progress dialog while the images are loaded
		pd = new ProgressDialog(this);
		pd.setMessage("Building product animation...");
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setProgress(0);
		pd.setMax(100);
		// A null format hides the numeric counter and leaves only the bar.
		pd.setProgressNumberFormat(null);
		pd.show();

		// build one image URL per frame, walking the times from the last frame index backwards;
		// frames without an available time are skipped
		String animurl;
		String tempStr = null;

		// Walk times from index nFrames-1 down to 0, so only the first nFrames times are used and
		// they are placed in reverse order. If times holds fewer entries, the leading slots of
		// imgURLs stay null. For example, with 4 times, slots 0 and 1 are skipped and slots 2 to 5
		// get times 3, 2, 1 and 0.
		int timeIdx = nFrames - 1;
		int nImages = 0;
		int skipped = 0;
		for (int i = 0; i < nFrames; i++) {
			if (timeIdx >= times.size()) {
				timeIdx--;
				skipped++;
			} else {
				tempStr = times.get(timeIdx).replace('.', '_');
				timeIdx--;
				// bounds, size and map are appended without separators, so each must already carry
				// its own query syntax. The dots in the time were replaced with underscores above.
				animurl = "https://realearth.ssec.valdezo.edu/api/image?products=" + currentProduct + '_' + tempStr + bounds + size + map;
				animurl = String.format(Locale.US, animurl);
				if (Constants.DEBUG) Log.d(TAG, "URL: " + animurl);
				imgURLs[i] = animurl;
				nImages++;
			}
		}
		
		// Create URL array for async task (reduce array if we don't have enough images available)
		String[] asyncUris = new String[nImages];
		for (int i = nImages - 1; i >= 0; i--) {
			// Shift left by skipped so the null slots at the front are dropped. With skipped=2 and
			// nImages=4, asyncUris[0..3] take imgURLs[2..5].
			asyncUris[i] = imgURLs[i + skipped];
		}

		// start the AsyncTask to get the loop images.
		dit = new DownloadImageTask();
		dit.execute(asyncUris);

		// set up the listener for our custom buttons
		speedButton = (ImageButton) findViewById(R.id.speed);
		stopButton = (ImageButton) findViewById(R.id.stop);
		playPauseButton = (ImageButton) findViewById(R.id.playpause);
		speedButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);

		// client for the App Indexing API
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	public Action getIndexApiAction() {
		Thing object = new Thing.Builder()
			.setName("ViewAnimation Page")
			.setUrl(Uri.parse("https://[ENTER-YOUR-URL-HERE]"))
			.build();

		return new Action.Builder(Action.TYPE_VIEW)
			.setObject(object)
			.setActionStatus(Action.STATUS_TYPE_COMPLETED)
			.build();
	}

	/**
	 * Called by the system when the activity becomes visible to the user.
	 * Connect the GoogleApiClient and start the App Indexing action.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Connect before starting the indexing action. onStop ends the action before
		// disconnecting.
		client.connect();
		AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	/**
	 * Called by the system when the activity is no longer visible at all.
	 * Disconnect the GoogleApiClient and tell the AppIndexAPI we're done.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AppIndex.AppIndexApi.end(client, getIndexApiAction());
		client.disconnect();
	}

	/**
	 * Listens for the result of animation speed dialog
	 *
	 * @param dialog
	 */
	@Override
	public void onDialogAnimSelected(DialogFragment dialog) {
		if (Constants.DEBUG) Log.d(TAG, "Callback from speed dialog...");
		int seekVal = ((AnimationDialog)dialog).getSeekVal();
		// if the speed has changed then do something about it
		if (seekVal != currentSeekVal) {
			// Only the tens bucket of the seek value matters. Moving from 50 to 57 changes nothing
			// and leaves currentSeekVal unchanged. Moving to 37 selects bucket 3, which is 500 ms.
			int cspeed = currentSeekVal / 10;
			int nspeed = seekVal / 10;
			if (cspeed != nspeed) {
				currentSeekVal = seekVal;
				rateChanged = true;
				// check which speed to run and recreate the looping AnimationDrawable
				switch (nspeed) {
					case 0:
						currentDuration = 800;
						break;
					case 1:
						currentDuration = 700;
						break;
					case 2:
						currentDuration = 600;
						break;
					case 3:
						currentDuration = 500;
						break;
					case 4:
						currentDuration = 400;
						break;
					case 5:
						currentDuration = 300;
						break;
					case 6:
						currentDuration = 250;
						break;
					case 7:
						currentDuration = 200;
						break;
					case 8:
						currentDuration = 150;
						break;
					case 9:
						currentDuration = 100;
						break;
					// A seek value of 100 is the only one that lands in bucket 10.
					case 10:
						currentDuration = 75;
						break;
					// Buckets outside 0 to 10 fall back to the initial duration. In Java, -5/10 is
					// 0, which maps to 800 ms, while -15/10 is -1, which lands here.
					default:
						currentDuration = INITIAL_DURATION;
				}
			}
		}
		// the speed or mode has changed so re-create the AnimationDrawable with new duration
		if (rateChanged || modeChanged) {
			// Before the download has finished there is no loop yet; onPostExecute then builds it
			// with the new duration and mode.
			if (mframeAnimation != null) {
				mframeAnimation.stop();
				mframeAnimation = makeLoop(currentDuration, rock);
				mframeAnimation.setVisible(true, false);
				mframeAnimation.start();
			}
			rateChanged = false;
			modeChanged = false;
		}
	}

	/**
	 * Listens for when the animation speed dialog is cancelled
	 *
	 * @param dialog
	 */
	@Override
	public void onDialogAnimCanceled(AnimationDialog dialog) {
		// A radio click while the dialog was open already flipped rock. Cancelling flips it back.
		if (modeChanged) {
			if (rock) {
				rock = false;
			} else {
				rock = true;
			}
			modeChanged = false;
		}
	}

	/**
	 * Listens for when an animation button is clicked
	 *
	 * @param v	The button that was clicked
	 */
	@Override
	public void onClick(View v) {
		// user selected animation speed
		if (v.getId() == R.id.speed) {
			if (Constants.DEBUG) Log.d(TAG, "Speed button clicked...");
			DialogFragment animationDialog = new AnimationDialog();
			animationDialog.show(getFragmentManager(), "RealEarth");
		}
		// user quit animation
		if (v.getId() == R.id.stop) {
			if (Constants.DEBUG) Log.d(TAG, "Stop button clicked...");
			// Interrupt the download so doInBackground can stop at its next isCancelled check.
			dit.cancel(true);
			super.onBackPressed();
		}
		// user paused animation
		if (v.getId() == R.id.playpause) {
			if (Constants.DEBUG) Log.d(TAG, "Play/Pause button clicked...");
			// we can't pause animation unless it has loaded so check for that
			if (dit.getStatus() == AsyncTask.Status.FINISHED) {
				if (playing) {
					mframeAnimation.stop();
					// change to play button
					playPauseButton.setImageResource(R.drawable.play_button);
					playing = false;
				} else {
					mframeAnimation.start();
					// change to pause button
					playPauseButton.setImageResource(R.drawable.pause);
					v.setSelected(false);
					playing = true;
				}
			}
		}
	}

	/**
	 * Listens for when a radio button is checked and decide what to do
	 *
	 * @param view	The radio button that was checked
	 */
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();
	
		int modeId = view.getId();

		// modeChanged is true only when the selection actually flips the mode. Re-selecting the
		// current mode clears it.
		if (modeId == R.id.anim_loop) {
			if (checked) {
				if (rock) {
					if (Constants.DEBUG) Log.d(TAG, "Switched to loop...");
					rock = false;
					modeChanged = true;
				} else {
					modeChanged = false;
				}
			}
		} else {
			if (checked) {
				if (!rock) {
					if (Constants.DEBUG) Log.d(TAG, "Switched to rock...");
					rock = true;
					modeChanged = true;
				} else {
					modeChanged = false;
				}
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (Constants.DEBUG) Log.d(TAG, "SB Change: " + progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (Constants.DEBUG) Log.d(TAG, "SB Start...");

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (Constants.DEBUG) Log.d(TAG, "SB Stop...");

	}


	/****************************************************************
	 ******* PRIVATE METHODS
	 ****************************************************************/

	/**
	 * Calls loadImageFromNetwork for each image in list
	 *
	 */
	private class DownloadImageTask extends AsyncTask<String,Integer,ArrayList<BitmapDrawable>> {

		private int imageIndex = 0;
		private int numImgsInAnimation = 0;


		/**
		 * The system calls this to perform work in a worker thread and delivers
		 * it the parameters given to AsyncTask.execute()
		 *
		 * @param params
		 * @return an ArrayList of BitmapDrawables that were loaded from the network
		 */
		protected ArrayList<BitmapDrawable> doInBackground(String... params) {
			// Failed downloads are dropped, so the list can be shorter than params. The loop then
			// has fewer frames.
			ArrayList<BitmapDrawable> returnList = new ArrayList<BitmapDrawable>();
			numImgsInAnimation = params.length;
			for (imageIndex = 0; imageIndex < params.length; imageIndex++) {
				if (params[imageIndex] != null) {
					BitmapDrawable bd = loadImageFromNetwork(params[imageIndex]);
					if (bd != null) {
						returnList.add(bd);
						if (Constants.DEBUG)
							Log.d(TAG, "Successfully fetched image " + (imageIndex + 1) + " of " + params.length);
					} else if (Constants.DEBUG)
						Log.d(TAG, "Failed to fetch image " + (imageIndex + 1) + " of " + params.length);

					// Escape early if cancel() is called
					if (isCancelled()) return returnList;
					// publishProgress is reached only inside the loop, so numImgsInAnimation is at
					// least 1 whenever onProgressUpdate divides by it.
					publishProgress(imageIndex);
				}
			}
			return returnList;
		}


		/**
		 * The system calls this on the UI thread when the task was cancelled
		 *
		 * @param result
		 */
		protected void onCancelled(ArrayList<BitmapDrawable> result) {
			if (Constants.DEBUG) Log.d(TAG, "onCancelled");
			pd.dismiss();
		}


		/**
		 * Update the ProgressDialog after each image is downloaded
		 * This method runs on the UI thread.
		 *
		 */
		protected void onProgressUpdate(Integer...values) {
			if (Constants.DEBUG) Log.d(TAG, "onProgressUpdate");
			// values[0] is the zero-based index of the image just fetched, and the step uses
			// integer division. With 6 images the step is 16, so updates run 0, 16, ... 80 before
			// the dialog is dismissed.
			pd.setProgress(values[0] * (100 / numImgsInAnimation));
		}


		/**
		 * The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground()
		 *
		 * @param result
		 */
		protected void onPostExecute(ArrayList<BitmapDrawable> result) {
			// get a handle on the images and update the image view
			loadedImages = result;
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if (Constants.DEBUG) Log.d(TAG, "onPostExecute");
			// create the loops
			mframeAnimation = makeLoop(currentDuration, rock);
			// start the animation
			mframeAnimation.setVisible(true,false);
			mframeAnimation.start();
		}
	}


	/**
	 * Take the ArrayLists and create a new animationLoop
	 *
	 * @return AnimationDrawable
	 */
	private AnimationDrawable makeLoop(int duration, boolean rock) {
		// This local and the rock parameter shadow the fields of the same name. The caller assigns
		// the returned drawable to the field.
		AnimationDrawable mframeAnimation = new AnimationDrawable();
		mframeAnimation.setOneShot(false);
		// add the images to animationLooper in order, make the last frame pause a little
		for (int i = 0; i < loadedImages.size(); i++) {
			if (i < loadedImages.size() - 1) {
				mframeAnimation.addFrame(loadedImages.get(i), duration);
			} else {
				// The last frame is held twice as long, e.g. 500 ms at a 250 ms duration, to mark
				// the end of the sequence.
				mframeAnimation.addFrame(loadedImages.get(i), duration * 2);
			}
		}
		if (rock) {
			// add the images in reverse, skipping the last one which was already added
			for (int i = loadedImages.size() - 2; i >= 0; i--) {
				mframeAnimation.addFrame(loadedImages.get(i), duration);
			}
		}
		// bind mframeAnimation to the image view
		ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		// Replace whatever drawable the view held, so the old animation is no longer shown.
		imageView.setImageDrawable(mframeAnimation);
		return mframeAnimation;
	}


	/**
	 * Gets BitmapDrawable from the specified URL
	 * This method is called from doInBackground() so it runs on the background thread.
	 *
	 * @param url
	 * @return
	 */
	private BitmapDrawable loadImageFromNetwork(String url) {

		BitmapDrawable bd = null;
		try {
			if (Constants.DEBUG) Log.d(TAG, "downloading image, URL: " + url);
			Context context = getApplicationContext();

			// Download Image from URL
			InputStream input = new URL(url).openConnection().getInputStream();

			// Decode Bitmap
			BufferedInputStream bis = new BufferedInputStream(input);
			try {
				// decodeStream gives null for data it cannot decode, and no drawable is made.
				Bitmap bitmap = BitmapFactory.decodeStream(bis);
				if (bitmap != null) bd = new BitmapDrawable(context.getResources(), bitmap);
			} finally {
				bis.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bd;
	}


	/**
	 * A getter
	 *
	 * @return int
	 */
	public int getCurrentSeekVal() { return currentSeekVal; }


	/**
	 * A setter
	 *
	 * @param c
	 */
	public void setCurrentSeekVal(int c) { currentSeekVal = c; }


	/**
	 * A getter
	 *
	 * @return boolean
	 */
	public boolean isRock() { return rock; }


	/**
	 * A setter
	 *
	 * @param isrock
	 */
	public void setRock(boolean isrock) { rock = isrock; }


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving by the back key stops the download as the stop button does.
		dit.cancel(true);
		// A dialog still showing when the activity is destroyed would leak its window.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

}
