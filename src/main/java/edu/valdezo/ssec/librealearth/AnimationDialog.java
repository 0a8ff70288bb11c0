package edu.valdezo.ssec.librealearth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;

/**
 * Animation speed and loop/rock mode, opened on the host's current values. The mode buttons call
 * the host's onRadioButtonClicked.
 */
public class AnimationDialog extends DialogFragment {

	private static final String TAG = "RE.AD";

	public interface AnimationDialogListener {
		public void onDialogAnimSelected(DialogFragment dialog);
		public void onDialogAnimCanceled(AnimationDialog dialog);
	}

	AnimationDialogListener mListener;
	private SeekBar mSeek;
	// the seek bar's progress when OK was pressed
	private int mSeekVal = 50;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (AnimationDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AnimationDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (Constants.DEBUG) Log.d(TAG, "Constructing Animation Dialog...");
		Activity a = getActivity();
		boolean rock;
		if (a instanceof ViewAnimation) {
			mSeekVal = ((ViewAnimation) a).getCurrentSeekVal();
			rock = ((ViewAnimation) a).isRock();
		} else {
			android.content.SharedPreferences p = a.getPreferences(Context.MODE_PRIVATE);
			mSeekVal = p.getInt("anim_dwell_key", 50);
			rock = p.getBoolean("anim_mode_key", false);
		}

		// inflated with the activity's inflater so android:onClick resolves on the activity
		View v = a.getLayoutInflater().inflate(R.layout.animation_dialog, null);
		mSeek = (SeekBar) v.findViewById(R.id.anim_seek);
		mSeek.setProgress(mSeekVal);
		((RadioButton) v.findViewById(rock ? R.id.anim_rock : R.id.anim_loop)).setChecked(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle("Animation Speed");
		builder.setView(v);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mSeekVal = mSeek.getProgress();
				mListener.onDialogAnimSelected(AnimationDialog.this);
			}
		});
		// the button dismisses without cancelling, so onCancel does not report it again
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mListener.onDialogAnimCanceled(AnimationDialog.this);
			}
		});
		return builder.create();
	}

	// back or a touch outside
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mListener.onDialogAnimCanceled(this);
	}

	/**
	 * @return the seek bar's progress, 0 to 100, when OK was pressed
	 */
	public int getSeekVal() { return mSeekVal; }
}
