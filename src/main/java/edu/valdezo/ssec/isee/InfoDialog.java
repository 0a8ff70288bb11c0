/*
 * Builds the About dialog from a custom layout, with a text view that shows the installed version
 * name and a linked webpage address, plus one positive button. onAttach requires the host activity
 * to implement InfoDialogListener and keeps it as mListener. Attaching to any other activity
 * throws ClassCastException.
 */
package edu.valdezo.ssec.isee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class InfoDialog extends DialogFragment {

    private static final String TAG = "ISEE.ID";

    public interface InfoDialogListener {
        public void onDialogInfoSelected(DialogFragment dialog);
    }

    InfoDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // The cast fails for hosts that do not implement the interface; the rethrow adds the
            // host's name to the message.
            mListener = (InfoDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement InfoDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (MainActivity.DEBUG) Log.d(TAG, "Constructing Info Dialog...");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("About ISEE");

        //Get the Dialog's layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.info_dialog, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(v);

        // Shown only if the package lookup below fails; otherwise it is replaced by the manifest's
        // versionName.
        String version = "1.0.1 Beta";
        try {
            // Flags 0 asks for the basic package info, which is enough to read versionName.
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        TextView versionInfo = (TextView) v.findViewById(R.id.app_version_and_link);
        String verStr = "Version: " + version;
        verStr += "\n\n";
        verStr += "Visit Webpage: http://www.weather-lab.example/viewer";
        SpannableString verSpanStr = new SpannableString(verStr);
        // Linkify.ALL turns the web address, and any other recognized pattern, into URL spans;
        // without the LinkMovementMethod set below, those spans would render but not respond to
        // taps.
        Linkify.addLinks(verSpanStr, Linkify.ALL);
        versionInfo.setText(verSpanStr);
        versionInfo.setMovementMethod(LinkMovementMethod.getInstance());

        // Add action buttons
        builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {

            // AlertDialog dismisses itself after any button click, so an empty handler just closes
            // the dialog.
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //Do Nothing
            }
        });

        return builder.create();

    }
}
