/*
 * On each timer run, starts a new RetrieveTimesTask with the stored URL to fetch image times for
 * the given MainActivity; a fresh instance is needed because an AsyncTask can execute only once.
 */
package edu.valdezo.ssec.isee;

import android.util.Log;

import java.util.TimerTask;

public class CheckForNewImages extends TimerTask {

    private static final String TAG = "ISEE.CFNI";

    private String urlStr = null;
    private MainActivity ma = null;

    public CheckForNewImages(MainActivity m, String u) {
        ma = m;
        urlStr = u;
    }

    @Override
    public void run() {

        if (MainActivity.DEBUG) Log.d(TAG, "TimerTask is running!");

        RetrieveTimesTask retrieveTimesTask = new RetrieveTimesTask(ma);
        retrieveTimesTask.execute(urlStr);
    }
}
