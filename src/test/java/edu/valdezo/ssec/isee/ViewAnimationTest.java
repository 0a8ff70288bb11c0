package edu.valdezo.ssec.isee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;

import edu.valdezo.ssec.librealearth.Product;
import edu.valdezo.ssec.librealearth.ViewAnimation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's frame animation screen, started as an app would start it.
 */
public class ViewAnimationTest extends AppTestBase {

    /**
     * Frames must be BitmapDrawables; any other drawable throws ClassCastException.
     */
    static Bitmap frame(AnimationDrawable a, int i) {
        return ((BitmapDrawable) a.getFrame(i)).getBitmap();
    }

    /** Four times of a product, newest first: the first two of the six slots stay empty. */
    static List<String> fourTimes() {
        // Runs the times task's background step straight on the test thread; fewer than four times
        // makes subList throw.
        return new RetrieveTimesTask(null).doInBackground(PRODUCTS_URL + "SNPP-FC").subList(0, 4);
    }

    /** The screen opened on these times of the product. */
    static Intent animation(List<String> times) {
        // The bounds, size and MAP values are URL fragments with their leading ampersand. The
        // expected image URL in the first test shows them appended in that order after the product
        // and time.
        return new Intent(RuntimeEnvironment.getApplication(), ViewAnimation.class)
                .putExtra("CURRENT_PRODUCT", new Product("SNPP-FC", "SNPP False Color", ""))
                .putStringArrayListExtra("times", new ArrayList<>(times))
                .putExtra("bounds", "&bounds=20,-130,55,-60")
                .putExtra("size", "&width=320&height=240")
                .putExtra("MAP", "&lines=labels");
    }

    /** Speed 95 and rock mode, chosen in the speed dialog. */
    static void chooseFastRock(ViewAnimation va) {
        va.findViewById(R.id.speed).performClick();
        // The speed dialog comes through the fragment manager, so pending transactions run before
        // the latest dialog is looked up.
        va.getFragmentManager().executePendingTransactions();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) d.findViewById(R.id.anim_seek)).setProgress(95);
        d.findViewById(R.id.anim_rock).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void framesLoadAndLoopAndFollowTheButtons() throws Exception {
        List<String> times = fourTimes();
        ActivityController<ViewAnimation> controller = Robolectric.buildActivity(ViewAnimation.class, animation(times)).setup();
        ViewAnimation va = controller.get();
        // The progress dialog is the first thing shown while the frames load.
        ProgressDialog progress = get(va, "pd");
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(get(get(va, "client"), "connected"));

        ImageView view = va.findViewById(R.id.imageView1);
        // Frames arrive from the network in the background, so the test polls up to 30000 for the
        // animation.
        waitFor(() -> view.getDrawable() instanceof AnimationDrawable, 30000);
        AnimationDrawable frames = (AnimationDrawable) view.getDrawable();
        // Once the frames are in, the progress dialog is gone and the animation is already
        // running. There is one frame per time, each 320 by 240 from the size fragment and 500
        // long at the default speed.
        assertFalse(progress.isShowing());
        assertTrue(frames.isRunning());
        assertEquals(4, frames.getNumberOfFrames());
        assertEquals(320, frame(frames, 0).getWidth());
        assertEquals(240, frame(frames, 0).getHeight());
        assertEquals(500, frames.getDuration(3));
        // the newest time is the last frame
        Bitmap newest = BitmapFactory.decodeStream(new URL("https://realearth.ssec.valdezo.edu/api/image?products=SNPP-FC_"
                + times.get(0).replace('.', '_') + "&bounds=20,-130,55,-60&width=320&height=240&lines=labels").openStream());
        assertEquals(newest.getPixel(5, 5), frame(frames, 3).getPixel(5, 5));
        assertNotEquals(newest.getPixel(5, 5), frame(frames, 0).getPixel(5, 5));

        chooseFastRock(va);
        // The choice replaces the drawable, so it is read again.
        frames = (AnimationDrawable) view.getDrawable();
        // Rock adds three frames going back to the four going forward, making seven; index 4 is
        // the same bitmap as index 2.
        assertEquals(7, frames.getNumberOfFrames());
        assertEquals(100, frames.getDuration(0));
        assertSame(frame(frames, 2), frame(frames, 4));

        // Play/pause stops and restarts the same drawable.
        va.findViewById(R.id.playpause).performClick();
        assertFalse(frames.isRunning());
        va.findViewById(R.id.playpause).performClick();
        assertTrue(frames.isRunning());

        // Stop finishes the screen; the client is checked as disconnected once pause and stop have
        // run.
        va.findViewById(R.id.stop).performClick();
        assertTrue(va.isFinishing());
        controller.pause().stop();
        assertFalse(get(get(va, "client"), "connected"));
    }

    @Test
    public void speedAndModeChosenBeforeTheFramesArriveAreUsedForThem() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask runnable is held in the list instead of run, so no frame loads until the
        // test starts one.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ViewAnimation va = Robolectric.buildActivity(ViewAnimation.class, animation(fourTimes())).setup().get();
        ((ProgressDialog) get(va, "pd")).cancel();

        // The progress dialog is cancelled and the choice made while the load is still held;
        // cancelling does not stop the load, since frames still arrive.
        chooseFastRock(va);
        // Only the first held runnable is run, on its own thread, so the test thread can poll for
        // the result.
        new Thread(held.get(0)).start();

        ImageView view = va.findViewById(R.id.imageView1);
        waitFor(() -> view.getDrawable() instanceof AnimationDrawable, 30000);
        AnimationDrawable frames = (AnimationDrawable) view.getDrawable();
        // Seven frames at 100 match the result of choosing after loading, so a choice made early
        // is applied when the frames come.
        assertEquals(7, frames.getNumberOfFrames());
        assertEquals(100, frames.getDuration(0));
    }
}
