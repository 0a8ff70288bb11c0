package edu.valdezo.ssec.isee;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.TileOverlay;

import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.Product;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric against the stand-in server; each test is a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String PRODUCTS_URL = "https://isee.ssec.valdezo.edu/api/products?products=";

    /** The app's statics outlive its activities, as in one process; a test starts a new one. */
    @Before
    public void newProcess() {
        set(MainActivity.class, "mapLabelsOn", true);
        set(MainActivity.class, "locServicesOn", true);
        set(MainActivity.class, "mLocation", null);
        set(MainActivity.class, "currentMap", "&lines=labels");
        set(MainActivity.class, "currentTimeZone", "TIME_LOCAL");
        set(MainActivity.class, "currentCategory", null);
        set(MainActivity.class, "allProducts", null);
        set(MainActivity.class, "inFaves", false);
        set(MainActivity.class, "favesIndex", 0);
        set(MainActivity.class, "needsInit", true);
        set(CategoriesActivity.class, "currentIndex", 0);
        set(CategoriesActivity.class, "needsInit", true);
    }

    /** MainActivity started as Android starts it, with the main thread run until it settles. */
    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static MainActivity start(Intent intent) {
        return launch(intent).get();
    }

    /** MainActivity opened on a product, as the product list opens it. */
    static MainActivity startOn(String category, String productName) {
        Category c = category(category);
        return start(new Intent().putExtra("CURRENT_PRODUCT", product(c, productName)).putExtra("CURRENT_CATEGORY", c));
    }

    static Category category(String name) {
        for (Category c : MainActivity.allProducts) {
            if (c.getName().equals(name)) return c;
        }
        return null;
    }

    static Product product(Category c, String name) {
        for (Product p : c.getProducts()) {
            if (p.getName().equals(name)) return p;
        }
        return null;
    }

    static void idle() {
        waitFor(() -> false, 300);
    }

    /** Runs the main thread until the condition holds; background tasks go on meanwhile. */
    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** A dialog button; its listener runs from the main thread's queue. */
    static void press(android.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String text(MainActivity ma, int id) {
        return ((TextView) ma.findViewById(id)).getText().toString();
    }

    static List<TileOverlay> overlays(MainActivity ma) {
        return get(ma, "mTileOverlay");
    }

    static URL tileUrl(TileOverlay overlay) throws Exception {
        return ((com.google.android.gms.maps.model.UrlTileProvider) get(get(overlay, "options"), "tileProvider")).getTileUrl(1, 2, 3);
    }

    /** The private field of an object, or the static one of a class. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            return (T) field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
