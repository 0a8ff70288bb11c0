/*
 * Lists the products of one category and sends the toolbar Up button back to the category list.
 * onCreate expects the launching intent to carry the CAT_PRODUCTS list and the CURRENT_CATEGORY
 * object. currentCategory is public so that ProductListAdapter can read it while binding rows. Up
 * builds a CategoriesActivity intent from MainActivity's static product list and current category,
 * so it relies on both being set.
 */
package edu.valdezo.ssec.isee;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.ProdInfoDialog;
import edu.valdezo.ssec.librealearth.Product;

import java.util.ArrayList;

public class ProductsActivity extends AppCompatActivity implements ProdInfoDialog.ProdInfoDialogListener {

    private static final String TAG = "ISEE.PA";
    public Category currentCategory = null;
    private int currentIndex = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.products_toolbar);
        setSupportActionBar(myToolbar);

        //Add the back button to the toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        ArrayList<Product> prodList = (ArrayList<Product>) extras.get("CAT_PRODUCTS");
        currentCategory = (Category) extras.get("CURRENT_CATEGORY");

        // If this extra is absent, the list opens at the top.
        currentIndex = extras.getInt("CURRENT_PRODUCT_INDEX", 0);


        ProductListAdapter adapter = new ProductListAdapter(this, R.layout.content_products, prodList);

        ListView listView = (ListView)findViewById(R.id.listViewPrd);
        listView.setAdapter(adapter);
        listView.setSelection(currentIndex);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (MainActivity.DEBUG) Log.d(TAG, "onOptionsItemSelected() in...");
        if (MainActivity.DEBUG) Log.d(TAG, "item id: " + item.getItemId());
        int id = item.getItemId();

        // Up button: return to the category list, positioned at the current category
        if (id == android.R.id.home) {
            if (MainActivity.DEBUG) Log.d(TAG, "Handling up to home...");


            Intent i = new Intent(this, CategoriesActivity.class);
            // The whole category list is passed along, so the category screen can rebuild itself
            // from the intent.
            i.putParcelableArrayListExtra("ALL_PRODUCTS", MainActivity.allProducts);


            // Position of MainActivity.currentCategory in allProducts, matched by name. For
            // example, if it is the third entry, the loop breaks with index 2; if no name matches,
            // index ends equal to the list size.
            int index = 0;
            for (Category category : MainActivity.allProducts) {
                if (category.getName().equals(MainActivity.currentCategory.getName())) {
                    break;
                }
                index++;
            }

            if (MainActivity.DEBUG) Log.d(TAG, "Category index: " + index);

            i.putExtra("CURRENT_CATEGORY_INDEX", index);


            startActivity(i);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Required by ProdInfoDialogListener; selecting info needs no action here.
     */
    @Override
    public void onDialogInfoSelected(DialogFragment dialog) {
    }

}
