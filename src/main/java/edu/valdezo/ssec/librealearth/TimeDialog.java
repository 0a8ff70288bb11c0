package edu.valdezo.ssec.librealearth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import edu.valdezo.ssec.isee.MainActivity;

/**
 * Lets the user pick the image interval and the time zone. It opens on the host's current
 * choices. The time zone buttons call the host's onRadioButtonClicked; OK reports to the host.
 */
public class TimeDialog extends DialogFragment {

	private static final String TAG = "RE.TD";

	public interface TimeDialogListener {
		public void onDialogTimeSelected(DialogFragment dialog);
	}

	TimeDialogListener mListener;
	// 0: every time, 1: every second time, 2: every fourth time
	private int mChoice;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (TimeDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement TimeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (Constants.DEBUG) Log.d(TAG, "Constructing Time Dialog...");
		MainActivity a = (MainActivity) getActivity();
		mChoice = a.getListChoice();

		// inflated with the activity's inflater so android:onClick resolves on the activity
		View v = a.getLayoutInflater().inflate(R.layout.time_dialog, null);
		((RadioButton) v.findViewById("TIME_UTC".equals(a.getCurrentTimeZone())
				? R.id.tz_utc : R.id.tz_loc)).setChecked(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle("Time Options");
		builder.setSingleChoiceItems(new String[] { "Every time", "Every second time",
				"Every fourth time" }, mChoice, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mChoice = which;
			}
		});
		builder.setView(v);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mListener.onDialogTimeSelected(TimeDialog.this);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	/**
	 * @return the interval chosen: 0, 1 or 2
	 */
	public int getCurrentSelection() { return mChoice; }
}
