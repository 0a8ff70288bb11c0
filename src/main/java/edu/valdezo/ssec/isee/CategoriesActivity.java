/*
 * Shows the sorted category list and opens a ProductsActivity for the tapped category. The list
 * comes from the saved state when the activity is re-created, and otherwise from the launching
 * intent's ALL_PRODUCTS extra; it is saved back under the same key. The selected row index and the
 * one-time default lookup live in static fields, so they carry over between instances for as long
 * as the process runs. An intent's CURRENT_CATEGORY_INDEX extra overrides the remembered index.
 */
package edu.valdezo.ssec.isee;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.CategoryListAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class CategoriesActivity extends AppCompatActivity {

    private static final String TAG = "ISEE.CA";
    /**
     * Row scrolled to when the list opens; it is updated on each tap, so a later instance reopens
     * at the last chosen category.
     */
    private static int currentIndex = 0;
    /**
     * Cleared after the first onCreate, so the VIIRS default is looked up only once while the
     * class stays loaded.
     */
    private static boolean needsInit = true;
    private static ArrayList<Category> catList;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the current category list
        savedInstanceState.putParcelableArrayList("ALL_PRODUCTS", catList);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (MainActivity.DEBUG) Log.d(TAG, "onCreate() in...");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.categories_toolbar);
        setSupportActionBar(myToolbar);

        //Add the back button to the toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        if (savedInstanceState != null) {
            if (MainActivity.DEBUG) Log.d(TAG, "Cat Act from SIS...");
            catList = savedInstanceState.getParcelableArrayList("ALL_PRODUCTS");
        } else {
            if (MainActivity.DEBUG) Log.d(TAG, "Cat Act from Intent...");
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                catList = extras.getParcelableArrayList("ALL_PRODUCTS");
            }
        }

        // Sorting happens before any index lookup, so every stored index refers to the sorted
        // order.
        Collections.sort(catList);

        if (needsInit) {
            //Determine Category of default image
            for (int i=0; i<catList.size(); i++) {
                // If no category is named VIIRS, currentIndex keeps its prior value, which is 0 on
                // the first run.
                if (catList.get(i).getName().equals("VIIRS")) {
                    currentIndex = i;
                    break;
                }
            }
            needsInit = false;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The existing index is passed as the default, so an intent without this extra keeps
            // the remembered row.
            currentIndex = extras.getInt("CURRENT_CATEGORY_INDEX", currentIndex);
        }


        CategoryListAdapter adapter = new CategoryListAdapter(this, R.layout.content_categories, catList);

        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setSelection(currentIndex);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id)
            {
                Intent i = new Intent(CategoriesActivity.this, ProductsActivity.class);

                Category c = (Category) l.getAdapter().getItem(position);

                // Stored in the static field so that coming back to this screen scrolls to this
                // row again.
                currentIndex = position;

                i.putExtra("CAT_PRODUCTS", c.getProducts());
                i.putExtra("CURRENT_CATEGORY", c);
                startActivity(i);

            }
        });


    }
}
