/*
 * Fetches a list of image time strings in the background and hands it to MainActivity.
 * doInBackground POSTs to the first URL argument, reads the whole body as ISO-8859-1 text, parses
 * it as a JSON array and takes the times array of its first object. onPostExecute runs on the UI
 * thread and passes the result to refreshImageTimes only when it is non-null and non-empty, so a
 * failed fetch leaves the current times as they are.
 */
package edu.valdezo.ssec.isee;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveTimesTask extends AsyncTask<String, Void, List<String>> {


    private static final String TAG = "ISEE.RTT";
    /**
     * Upper bound on how many times one fetch returns.
     */
    private static final int NUM_IMAGES = 24;
    private MainActivity ma = null;

    public RetrieveTimesTask(MainActivity m) {
        ma = m;
    }

    @Override
    protected List<String> doInBackground(String... urlStrs) {
        if (MainActivity.DEBUG) Log.e(TAG, "About to fetch times list, URL " + urlStrs[0]);

        String result = null;
        InputStream in = null;

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urlStrs[0]);

            // Any failure from here up to getting the entity content returns null; the four catch
            // blocks differ only in the exception type they print.
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            in = httpEntity.getContent();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so a newline is added back; the JSON parser treats
                // it as whitespace.
                sb.append(line + "\n");
            }

            result = sb.toString();

        } catch (Exception e) {
            // A response cut off while it is read gives no times, as a failed request does.
            if (MainActivity.DEBUG) Log.e(TAG, "Error converting result " + e.toString());
            return null;
        } finally {
            try {
                // Runs both on success and on a read failure, so the stream is closed in either
                // case.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        List<String> times = new ArrayList<String>();
        // A parse failure is caught below and returns whatever was collected: an empty list if the
        // array could not be read, or the times added before the error.
        try {
            JSONArray list = new JSONArray(result);
            JSONObject entry = list.getJSONObject(0);
            JSONArray timesArr = entry.getJSONArray("times");
            if (MainActivity.DEBUG) Log.d(TAG, "Size of image time array: " + timesArr.length());
            // Take the newest times first, at most NUM_IMAGES of them
            int index = timesArr.length() - 1;
            int maxEntries = NUM_IMAGES;
            if (timesArr.length() < NUM_IMAGES) {
                maxEntries = timesArr.length();
            }
            for (int i = 0; i < maxEntries; i++) {
                String dateTimeStr = (String)timesArr.get(index);
                if (MainActivity.DEBUG) Log.d(TAG, "Time at index " + index + ": " + dateTimeStr);
                index--;
                times.add(dateTimeStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (MainActivity.DEBUG) Log.e(TAG, "Error parsing data " + e.toString());
        }

        return times;
    }

    @Override
    protected void onPostExecute(List<String> list) {
        if (MainActivity.DEBUG) Log.d(TAG, "onPostExecute in...");

        if (list != null && list.size() > 0) {
            ma.refreshImageTimes(list);
        }

    }

    @Override
    protected void onPreExecute() {
        if (MainActivity.DEBUG) Log.d(TAG, "onPreExecute in...");
        super.onPreExecute();
    }

}
