/*
 * Builds an alert dialog that shows a product's legend image. setProductId stores the id in the
 * fragment's arguments, and onCreateDialog reads it back, starts an AsyncTask that downloads and
 * decodes the legend, and inflates the layout. The task's result reaches the ImageView on the main
 * thread once the download finishes, which may be after the dialog is already showing. onAttach
 * requires the host activity to implement ProdInfoDialogListener, which OK notifies.
 */
package edu.valdezo.ssec.librealearth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows a product's range and legend image, fetched from the server off the main thread.
 */
public class ProdInfoDialog extends DialogFragment {

	/**
	 * Log tag, used only while Constants.DEBUG is on.
	 */
	private static final String TAG = "RE.PI";

	public interface ProdInfoDialogListener {
		public void onDialogInfoSelected(DialogFragment dialog);
	}

	/**
	 * Set in onAttach; OK reports to it.
	 */
	ProdInfoDialogListener mListener;

	/**
	 * Must be called before show(). The id is kept in the arguments so it survives a rotation.
	 *
	 * @param id	the product whose legend is shown
	 */
	public void setProductId(String id) {
		// Replacing the whole Bundle means any earlier arguments are dropped.
		Bundle b = new Bundle();
		b.putString("id", id);
		setArguments(b);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ProdInfoDialogListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message that names the interface the host lacks.
			throw new ClassCastException(activity.toString()
					+ " must implement ProdInfoDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// If setProductId was never called, getArguments() returns null and this line throws.
		String id = getArguments().getString("id");
		if (Constants.DEBUG) Log.d(TAG, "Constructing Product Info Dialog for " + id);

		View v = getActivity().getLayoutInflater().inflate(R.layout.prod_info_dialog, null);
		// Final so that the anonymous task below can capture it.
		final ImageView legend = (ImageView) v.findViewById(R.id.legend);
		// The download starts before the dialog is built and runs independently of it.
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... urls) {
				try {
					// Any failure, such as a bad URL, a failed connection or a failed read, is
					// caught below and gives null.
					InputStream in = new URL(urls[0]).openConnection().getInputStream();
					try {
						// decodeStream returns null when the data is not an image, so the legend
						// stays empty in that case too.
						return BitmapFactory.decodeStream(in);
					} finally {
						// Closes the stream whether decoding returns or throws.
						in.close();
					}
				} catch (Exception e) {
					if (Constants.DEBUG) Log.d(TAG, "Legend fetch failed: " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap b) {
				// A null bitmap leaves whatever the layout shows in the legend view.
				if (b != null) legend.setImageBitmap(b);
			}
		}.execute("https://realearth.ssec.valdezo.edu/api/legend?products=" + id);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Product Range and Legend");
		builder.setView(v);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mListener.onDialogInfoSelected(ProdInfoDialog.this);
			}
		});
		return builder.create();
	}
}
