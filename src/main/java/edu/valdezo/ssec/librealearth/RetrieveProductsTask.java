package edu.valdezo.ssec.librealearth;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the server's product list and groups it into categories. A product listed in several
 * categories is added to each of them.
 */
public class RetrieveProductsTask extends AsyncTask<String, Void, ArrayList<Category>> {

	private static final String TAG = "RE.RPT";

	/**
	 * @param urlStrs	the products URL, first
	 * @return the categories, or null when the server can't be reached
	 */
	@Override
	protected ArrayList<Category> doInBackground(String... urlStrs) {
		if (Constants.DEBUG) Log.d(TAG, "About to fetch product list, URL " + urlStrs[0]);

		StringBuilder sb = new StringBuilder();
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlStrs[0]);
			// decoded the way RetrieveTimesTask decodes the times
			BufferedReader reader = new BufferedReader(new InputStreamReader(
				httpClient.execute(httpPost).getEntity().getContent(), "iso-8859-1"), 8);
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// one category per name, in the order the server lists them
		LinkedHashMap<String, Category> categories = new LinkedHashMap<String, Category>();
		try {
			JSONArray list = new JSONArray(sb.toString());
			for (int i = 0; i < list.length(); i++) {
				JSONObject entry = list.getJSONObject(i);
				JSONArray names = entry.getJSONArray("categories");
				for (int j = 0; j < names.length(); j++) {
					String name = names.getString(j);
					if (!categories.containsKey(name)) categories.put(name, new Category(name));
					categories.get(name).getProducts().add(new Product(entry.getString("id"),
						entry.getString("name"), entry.optString("description")));
				}
			}
		} catch (JSONException e) {
			if (Constants.DEBUG) Log.e(TAG, "Error parsing data " + e.toString());
		}

		ArrayList<Category> result = new ArrayList<Category>(categories.values());
		for (Category c : result) {
			Collections.sort(c.getProducts());
		}
		return result;
	}
}
