/*
 * Tests walk the app's screens by taking each intent an activity starts and building its target
 * with open. They then compare list rows, and the row each list is positioned on, with the
 * expected categories and products. The chosen product and the favourites are checked again after
 * newProcess to see that they are kept. Favourites are stored in the activity's preferences under
 * the product id, as a JSON array of category and product name.
 */
package edu.valdezo.ssec.isee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.Product;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Browsing categories and products, the legend and favourites.
 */
public class ProductsTest extends AppTestBase {

    /**
     * Fails at once if the intent targets another activity. Otherwise it builds the target through
     * its full setup lifecycle and runs queued work before the caller reads anything.
     */
    static <T extends Activity> T open(Class<T> activity, Intent intent) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Rows are Category or Product objects; any other item type throws ClassCastException here.
     */
    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            names.add(row instanceof Category ? ((Category) row).getName() : ((Product) row).getName());
        }
        return names;
    }

    /** The row that the list was set to show. */
    static String positioned(Activity a, int list) {
        // CategoriesActivity's currentIndex is read from the class itself, while the other
        // activities' currentIndex is read from the instance. An index past the rows throws
        // IndexOutOfBoundsException.
        return rows(a.findViewById(list)).get(get(a instanceof CategoriesActivity ? CategoriesActivity.class : a, "currentIndex"));
    }

    @Test
    public void aProductChosenFromTheListsOpensTheMainScreenAndIsKept() throws Exception {
        MainActivity ma = start(null);
        ma.findViewById(R.id.category_label).performClick();
        // The category label opens the category list positioned at VIIRS, the category of the
        // product shown at a plain start.
        assertEquals("VIIRS", positioned(open(CategoriesActivity.class, nextStarted()), R.id.listView));

        shadowOf(ma).clickMenuItem(R.id.action_products);
        ListView categories = open(CategoriesActivity.class, nextStarted()).findViewById(R.id.listView);
        List<String> names = rows(categories);
        // Favorites heads the list, and the rest follow in alphabetical order.
        assertEquals(List.of("Favorites", "Infrared", "Precipitation", "VIIRS", "Visible", "Water Vapor"), names);
        // The click passes no view, only the row position of Infrared.
        categories.performItemClick(null, names.indexOf("Infrared"), 0);
        ListView products = open(ProductsActivity.class, nextStarted()).findViewById(R.id.listViewPrd);
        assertEquals(List.of("Global Infrared", "SNPP Infrared"), rows(products));
        // Row 1 is SNPP Infrared; the click goes to the name text inside the row the adapter
        // builds, not to the list item.
        products.getAdapter().getView(1, null, products).findViewById(R.id.prdNameText).performClick();
        MainActivity chosen = open(MainActivity.class, nextStarted());

        assertEquals("Infrared", text(chosen, R.id.category_label));
        assertEquals("SNPP Infrared", text(chosen, R.id.product_label));
        // The tile URL names the chosen product by its id, SNPP-IR, followed by an underscore.
        assertTrue(tileUrl(overlays(chosen).get(0)).toString().contains("products=SNPP-IR_"));

        newProcess();
        // After a new process, a plain start comes back on the chosen product.
        MainActivity next = start(null);
        assertEquals("Infrared", text(next, R.id.category_label));
        assertEquals("SNPP Infrared", text(next, R.id.product_label));
    }

    @Test
    public void theProductLabelListsTheCategoryAtTheCurrentProduct() {
        start(null);
        MainActivity ma = startOn("VIIRS", "SNPP Infrared");

        // The label opens the products of the label's category, VIIRS, even though SNPP Infrared
        // is also listed under Infrared, positioned at the current product.
        ma.findViewById(R.id.product_label).performClick();

        ProductsActivity pa = open(ProductsActivity.class, nextStarted());
        assertEquals(List.of("NOAA-20 False Color", "SNPP False Color", "SNPP Infrared"), rows(pa.findViewById(R.id.listViewPrd)));
        assertEquals("SNPP Infrared", positioned(pa, R.id.listViewPrd));
    }

    @Test
    public void theInfoButtonShowsTheProductsLegend() {
        start(null);
        Category viirs = category("VIIRS");
        // Opened directly with the extras the app passes: the category's products and the category
        // itself.
        ProductsActivity pa = open(ProductsActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProductsActivity.class)
                .putExtra("CAT_PRODUCTS", viirs.getProducts()).putExtra("CURRENT_CATEGORY", viirs));
        ListView products = pa.findViewById(R.id.listViewPrd);

        products.getAdapter().getView(0, null, products).findViewById(R.id.info).performClick();
        // The info click adds the dialog fragment in a pending transaction, so that transaction
        // must run before the lookup by tag.
        pa.getFragmentManager().executePendingTransactions();

        DialogFragment info = (DialogFragment) pa.getFragmentManager().findFragmentByTag("Product Range and Legend");
        ImageView legend = info.getDialog().findViewById(R.id.legend);
        // The legend loads in the background, so the test polls up to 10000 before checking the
        // 256-pixel width.
        waitFor(() -> legend.getDrawable() != null, 10000);
        assertEquals(256, ((BitmapDrawable) legend.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void upFromTheProductsListsTheCategoriesAtTheCurrentOne() {
        start(null);
        MainActivity ma = startOn("Visible", "GOES Visible");
        ma.findViewById(R.id.product_label).performClick();
        ProductsActivity pa = open(ProductsActivity.class, nextStarted());

        // Up from the products must reopen the categories positioned at the current category,
        // Visible.
        shadowOf(pa).clickMenuItem(android.R.id.home);

        assertEquals("Visible", positioned(open(CategoriesActivity.class, nextStarted()), R.id.listView));
    }

    @Test
    public void favouritesAreAddedKeptForTheNextStartAndRemoved() {
        MainActivity ma = start(null);
        RoboMenuItem item = new RoboMenuItem(R.id.action_favorites);

        // Called directly with a RoboMenuItem so the test can read back the title that the handler
        // sets.
        ma.onOptionsItemSelected(item);

        SharedPreferences prefs = ma.getPreferences(0);
        // The key is the product id, SNPP-FC, and the value is a JSON array of its category and
        // name.
        assertEquals("[\"VIIRS\",\"SNPP False Color\"]", prefs.getString("SNPP-FC", null));
        assertEquals(List.of("SNPP False Color"), names(category("Favorites")));
        assertEquals("Remove from Favorites", item.getTitle());
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()
                .startsWith("SNPP False Color has been added to your Favorites."));

        newProcess();
        ma = start(null);
        // Favourites come back from the preferences after a new process.
        assertEquals(List.of("SNPP False Color"), names(category("Favorites")));
        item = new RoboMenuItem(R.id.action_favorites);

        ma.onOptionsItemSelected(item);

        assertFalse(prefs.contains("SNPP-FC"));
        assertEquals(List.of(), names(category("Favorites")));
        // Removing from Favorites leaves VIIRS with all three of its products.
        assertEquals(3, category("VIIRS").getProducts().size());
        assertEquals("Add to Favorites", item.getTitle());
        assertEquals("SNPP False Color has been removed from your Favorites",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    static List<String> names(Category c) {
        List<String> names = new ArrayList<>();
        for (Product p : c.getProducts()) names.add(p.getName());
        return names;
    }
}
