/*
 * Starts the app's screens under Robolectric and prints what they end up showing. mainScreen
 * builds MainActivity from a launcher intent, runs the main thread for two seconds, then prints
 * the category and product labels and every entry in the time spinner. libraryScreen blocks on
 * RetrieveProductsTask for the category list and picks the product that matches MainActivity's
 * default category and name. It calls RetrieveTimesTask.doInBackground directly to get that
 * product's times, starts ViewAnimation with them in the intent, and waits until the image view
 * holds an AnimationDrawable before printing each frame's size and duration. Both rely on idle to
 * deliver results that background work posts to the main thread.
 */
package edu.valdezo.ssec.isee;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.Product;
import edu.valdezo.ssec.librealearth.RetrieveProductsTask;
import edu.valdezo.ssec.librealearth.ViewAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Starts the app in its host, Robolectric, the way Android would, and prints what it shows.
 * Not a test: run one screen at a time with the README's commands.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** MainActivity started as the launcher activity. */
    @Test
    public void mainScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() drives the activity through its start-up lifecycle before get() returns it, so
        // its views exist here.
        MainActivity ma = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Two seconds of main-thread runs give the background fetches time to post their results,
        // so that the labels and spinner below are filled.
        idle(2000);
        System.out.println("Category: " + ((TextView) ma.findViewById(R.id.category_label)).getText());
        System.out.println("Product:  " + ((TextView) ma.findViewById(R.id.product_label)).getText());
        Spinner spinner = ma.findViewById(R.id.timechooser);
        // The spinner's count is the number of times listed for the product.
        for (int i = 0; i < spinner.getCount(); i++) {
            System.out.println("Time " + i + ":   " + spinner.getItemAtPosition(i));
        }
    }

    /** The library screen ViewAnimation, started with the default product and its times. */
    @Test
    public void libraryScreen() throws Exception {
        // If no category and product match the defaults, product stays null, and building the
        // times URL below throws a NullPointerException.
        Product product = null;
        for (Category c : new RetrieveProductsTask().execute("https://isee.ssec.valdezo.edu/api/products?exclude=times").get()) {
            for (Product p : c.getProducts()) {
                // There is no break, so if several products match, the last one wins. A product
                // listed in several categories counts only in the default category.
                if (c.getName().equals(MainActivity.DEFAULT_CATEGORY) && p.getName().equals(MainActivity.DEFAULT_PRODUCT_NAME)) product = p;
            }
        }
        // newest first, as RetrieveTimesTask hands them on
        ArrayList<String> times = new ArrayList<String>(new RetrieveTimesTask(null)
                .doInBackground("https://isee.ssec.valdezo.edu/api/products?products=" + product.getProductId()));
        // The bounds, size and MAP extras are query fragments, each starting with "&", which the
        // screen appends to its requests.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .putExtra("CURRENT_PRODUCT", product)
                .putStringArrayListExtra("times", times)
                .putExtra("bounds", "&bounds=20,-130,55,-60")
                .putExtra("size", "&width=320&height=240")
                .putExtra("MAP", "&lines=labels");
        ViewAnimation va = Robolectric.buildActivity(ViewAnimation.class, intent).setup().get();
        ImageView view = va.findViewById(edu.valdezo.ssec.librealearth.R.id.imageView1);
        // The loop polls in 100 ms steps for up to 60000 ms. If no animation arrives by then, the
        // cast or the frame loop below fails.
        for (int waited = 0; !(view.getDrawable() instanceof AnimationDrawable) && waited < 60000; waited += 100) {
            idle(100);
        }
        AnimationDrawable frames = (AnimationDrawable) view.getDrawable();
        // Math.min keeps subList valid when fewer than six times came back.
        System.out.println("Product: " + product.getName() + " (" + product.getProductId() + "), newest times " + times.subList(0, Math.min(6, times.size())));
        for (int i = 0; i < frames.getNumberOfFrames(); i++) {
            // Each frame must be a BitmapDrawable, or this cast throws.
            BitmapDrawable frame = (BitmapDrawable) frames.getFrame(i);
            System.out.println("Frame " + i + ": " + frame.getBitmap().getWidth() + "x" + frame.getBitmap().getHeight()
                    + ", " + frames.getDuration(i) + " ms");
        }
    }

    /** Runs what the app posted to the main thread, for a while. */
    private static void idle(long millis) throws InterruptedException {
        // The end time is fixed once, and the loop drains the main looper, then sleeps 50 ms
        // before checking again. For example, idle(100) makes about two or three passes, and
        // idle(0) makes none.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
