/*
 * Drives MainActivity under Robolectric and checks what the main screen shows and keeps: the
 * default product on a cold start, choosing a time, playback in loop and rock order, the
 * animation, time and about dialogs, the timed refresh, rotation, and the order and limit of the
 * times RetrieveTimesTask returns. Tests reach their results by running the main looper with idle
 * or waitFor while background fetches answer. shown and local turn server timestamps into the
 * spinner's text. shownAlone and frames watch playback one main-thread task at a time.
 */
package edu.valdezo.ssec.isee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.TimerTask;

/**
 * The main screen's jobs, from the cold start to rotation, and the rules they rest on.
 */
public class MainScreenTest extends AppTestBase {

    /**
     * Server times have the form yyyyMMdd.HHmmss in UTC. They are parsed in UTC and formatted with
     * the given pattern and zone, which is how the spinner labels are expected to read.
     */
    static String shown(String serverTime, String pattern, TimeZone zone) throws Exception {
        SimpleDateFormat server = new SimpleDateFormat("yyyyMMdd.HHmmss");
        server.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat display = new SimpleDateFormat(pattern);
        display.setTimeZone(zone);
        return display.format(server.parse(serverTime));
    }

    static String local(String serverTime) throws Exception {
        // The 12-hour pattern with AM/PM in the default zone is the text expected while the local
        // time zone is chosen.
        return shown(serverTime, "MMM dd, yyyy h:mm:ss a z", TimeZone.getDefault());
    }

    static AlertDialog openDialog(MainActivity ma, int menuId) {
        shadowOf(ma).clickMenuItem(menuId);
        // Runs the pending fragment transaction so the DialogFragment's dialog exists before
        // getLatestDialog reads it. Otherwise an earlier dialog, or none, could come back.
        ma.getFragmentManager().executePendingTransactions();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The one overlay shown, or -1. */
    static int shownAlone(List<TileOverlay> overlays) {
        // It stays -1 when no overlay is visible. A second visible overlay also returns -1.
        int visible = -1;
        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i).isVisible()) {
                if (visible >= 0) return -1;
                visible = i;
            }
        }
        return visible;
    }

    /** The frames shown while playing, a repeated frame counted once; the spinner follows. */
    static List<Integer> frames(MainActivity ma, int count) throws Exception {
        List<TileOverlay> overlays = overlays(ma);
        Spinner spinner = ma.findViewById(R.id.timechooser);
        List<Integer> frames = new ArrayList<>();
        // The 20-second limit makes a stalled animation return a short list instead of hanging the
        // test.
        long end = System.currentTimeMillis() + 20000;
        while (frames.size() < count && System.currentTimeMillis() < end) {
            // one task at a time, so that no frame is passed over
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // While the queue is empty, the animation timer's thread can post the next step.
                Thread.sleep(10);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            int visible = shownAlone(overlays);
            // A frame is recorded only when the visible overlay changes, so a frame held across
            // several tasks counts once.
            if (visible >= 0 && (frames.isEmpty() || frames.get(frames.size() - 1) != visible)) {
                frames.add(visible);
                // The spinner mirrors the overlay: for example, overlay 5 (the newest time) goes
                // with spinner position 0.
                assertEquals(5 - visible, spinner.getSelectedItemPosition());
            }
        }
        return frames;
    }

    @Test
    public void coldStartShowsTheDefaultProductItsTimesAndOneOverlayEach() throws Exception {
        MainActivity ma = start(null);

        assertEquals("VIIRS", text(ma, R.id.category_label));
        assertEquals("SNPP False Color", text(ma, R.id.product_label));
        // A cold start also adds the favorites category to the loaded categories.
        assertNotNull(category(MainActivity.FAVORITES_CATEGORY));
        List<String> times = get(ma, "last24HourTimes");
        Spinner spinner = ma.findViewById(R.id.timechooser);
        assertEquals(6, spinner.getCount());
        List<TileOverlay> overlays = overlays(ma);
        assertEquals(6, overlays.size());
        for (int i = 0; i < 6; i++) {
            // The spinner lists the times newest first, in the local format.
            assertEquals(local(times.get(i)), spinner.getItemAtPosition(i));
            // overlay position p holds time index 5 - p
            assertEquals("https://isee.ssec.valdezo.edu/api/image?products=SNPP-FC_" + times.get(5 - i).replace('.', '_')
                    + "&x=1&y=2&z=3&lines=labels&device=Android&client=ISEE&version=1.0.2", tileUrl(overlays.get(i)).toString());
        }
        // The newest overlay's tile URL must serve data that decodes as a bitmap.
        assertNotNull(BitmapFactory.decodeStream(tileUrl(overlays.get(5)).openStream()));
    }

    @Test
    public void pickingATimeShowsItsOverlayAloneAndClearsTheCaches() throws Exception {
        MainActivity ma = start(null);
        List<TileOverlay> overlays = overlays(ma);

        ((Spinner) ma.findViewById(R.id.timechooser)).setSelection(2);
        idle();

        // Spinner position 2 shows overlay 5 - 2 = 3.
        assertEquals(3, shownAlone(overlays));
        for (TileOverlay o : overlays) {
            // Choosing a time clears each overlay's tile cache exactly once.
            assertEquals(1, (int) get(o, "cacheClears"));
        }
    }

    @Test
    public void playRunsTheFramesInLoopOrRockOrderAndStopResets() throws Exception {
        MainActivity ma = start(null);
        android.view.View button = ma.findViewById(R.id.playpause);

        button.performClick();
        // In loop order, playback starts on the newest overlay (5), wraps to the oldest (0), and
        // climbs back to 5.
        assertEquals(List.of(5, 0, 1, 2, 3, 4, 5, 0), frames(ma, 8));

        button.performClick();
        idle();
        assertFalse(ma.playing);
        assertFalse(button.isSelected());
        assertEquals(5, shownAlone(overlays(ma)));
        // Stopping returns to the newest time: overlay 5 and spinner position 0.
        assertEquals(0, ((Spinner) ma.findViewById(R.id.timechooser)).getSelectedItemPosition());

        ma.rock = true;
        button.performClick();
        assertTrue(button.isSelected());
        // In rock order, playback goes down from 5 to 0 and back up, without repeating the end
        // frames.
        assertEquals(List.of(5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 4), frames(ma, 12));
    }

    /** Play with a product that has a single time */
    @Test
    public void aProductWithOneTimeCannotAnimate() throws Exception {
        // The first start loads allProducts, which category() and startOn search.
        start(null);
        MainActivity ma = startOn("Precipitation", "24-Hour Precipitation");

        ma.findViewById(R.id.playpause).performClick();

        // The alert's title text is what shows that playing was refused.
        assertEquals("Alert: Only 1 image exists for this product",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertFalse(ma.playing);
    }

    /** With the rule of the frame duration by tens of the seek value */
    @Test
    public void animationOptionsSetDurationAndModeSaveThemAndRestartTheAnimation() throws Exception {
        MainActivity ma = start(null);
        ma.findViewById(R.id.playpause).performClick();
        // Kept so the test can check that OK replaces the running animation task.
        TimerTask running = ma.animationTask;

        AlertDialog d = openDialog(ma, R.id.action_anim_control);
        ((SeekBar) d.findViewById(R.id.anim_seek)).setProgress(37);
        d.findViewById(R.id.anim_rock).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);

        // The tens digit of the seek value picks the duration: 37 gives 500 ms, as 33 does below.
        assertEquals(500, (int) get(ma, "currentDuration"));
        assertTrue(ma.rock);
        assertNotSame(running, ma.animationTask);
        SharedPreferences prefs = ma.getPreferences(0);
        // The seek value, the duration and the mode are each saved under their own preference key.
        assertEquals(37, prefs.getInt("anim_dwell_key", 0));
        assertEquals(500, prefs.getInt("anim_duration_key", 0));
        assertTrue(prefs.getBoolean("anim_mode_key", false));

        // Each pair is a seek value and the duration it must give: 33 gives 500, 100 gives 75, 9
        // gives 800 and 64 gives 250.
        int[][] seekToDuration = {{33, 500}, {100, 75}, {9, 800}, {64, 250}};
        for (int[] step : seekToDuration) {
            d = openDialog(ma, R.id.action_anim_control);
            ((SeekBar) d.findViewById(R.id.anim_seek)).setProgress(step[0]);
            press(d, DialogInterface.BUTTON_POSITIVE);
            assertEquals(step[1], (int) get(ma, "currentDuration"));
        }

        d = openDialog(ma, R.id.action_anim_control);
        d.findViewById(R.id.anim_loop).performClick();
        // Clicking the loop button changes rock at once, before OK or Cancel is pressed.
        assertFalse(ma.rock);
        press(d, DialogInterface.BUTTON_NEGATIVE);
        // Cancel restores the mode the dialog opened with.
        assertTrue(ma.rock);
    }

    /** With the rule of the interval stepping */
    @Test
    public void timeOptionsChangeTheIntervalAndTimeZone() throws Exception {
        MainActivity ma = start(null);
        List<String> times = get(ma, "last24HourTimes");

        AlertDialog d = openDialog(ma, R.id.action_time);
        // Item 2 is "Every fourth time".
        shadowOf(d).clickOnItem(2);
        d.findViewById(R.id.tz_utc).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);

        Spinner spinner = ma.findViewById(R.id.timechooser);
        assertEquals(6, spinner.getCount());
        for (int i = 0; i < 6; i++) {
            // Spinner position i shows time index 4i in the 24-hour UTC format, so 6 entries span
            // indexes 0 to 20.
            assertEquals(shown(times.get(4 * i), "MMM dd, yyyy HH:mm:ss z", TimeZone.getTimeZone("UTC")), spinner.getItemAtPosition(i));
        }
        // Overlay 4 goes with spinner position 5 - 4 = 1, which is time index 4 × 1 = 4.
        assertTrue(tileUrl(overlays(ma).get(4)).toString().contains("SNPP-FC_" + times.get(4).replace('.', '_')));
        SharedPreferences prefs = ma.getPreferences(0);
        assertEquals("TIME_UTC", prefs.getString("time_zone_key", null));
        assertEquals(2, prefs.getInt("time_interval_key", 0));

        // twelve times list six at an interval of 1, and three at 4, with an overlay each
        prefs.edit().putInt("time_interval_key", 0).commit();
        // The interval is reset to 0 first so this product opens with all six overlays before the
        // dialog changes it.
        MainActivity few = startOn("VIIRS", "NOAA-20 False Color");
        assertEquals(6, overlays(few).size());
        d = openDialog(few, R.id.action_time);
        shadowOf(d).clickOnItem(2);
        press(d, DialogInterface.BUTTON_POSITIVE);
        times = get(few, "last24HourTimes");
        // Twelve times stepped by 4 give indexes 0, 4 and 8, so there are 3 overlays.
        assertEquals(3, overlays(few).size());
        for (int i = 0; i < 3; i++) {
            // Overlay 2 - i holds time index 4i. The leading "_" and trailing "&" make the match
            // exact rather than a substring of a longer value.
            assertTrue(tileUrl(overlays(few).get(2 - i)).toString().contains("_" + times.get(4 * i).replace('.', '_') + "&"));
        }
    }

    /** The saved interval steps through a product's twelve times: three listed, three overlays. */
    @Test
    public void theIntervalStepsWithinTheTimesThereAre() throws Exception {
        start(null);
        // Activity.getPreferences reads the file named after the activity's class, so this value
        // is what MainActivity loads on start.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0)
                .edit().putInt("time_interval_key", 2).commit();
        MainActivity ma = startOn("VIIRS", "NOAA-20 False Color");

        List<String> times = get(ma, "last24HourTimes");
        // This product has twelve times, under the 24 limit.
        assertEquals(12, times.size());
        Spinner spinner = ma.findViewById(R.id.timechooser);
        assertEquals(3, spinner.getCount());
        List<TileOverlay> overlays = overlays(ma);
        assertEquals(3, overlays.size());
        for (int i = 0; i < 3; i++) {
            // Spinner position i shows time index 4i: 0, 4 and 8.
            assertEquals(local(times.get(4 * i)), spinner.getItemAtPosition(i));
            assertTrue(tileUrl(overlays.get(2 - i)).toString().contains("_" + times.get(4 * i).replace('.', '_') + "&"));
        }
    }

    @Test
    public void aboutShowsTheVersionAndTheLink() {
        MainActivity ma = start(null);

        AlertDialog d = openDialog(ma, R.id.action_about);

        TextView t = d.findViewById(R.id.app_version_and_link);
        // The dialog text joins the version and the webpage line, separated by a blank line.
        assertEquals("Version: 1.0.2\n\nVisit Webpage: http://www.weather-lab.example/viewer", t.getText().toString());
        // The link in the text must be clickable and point to the same address.
        assertEquals("http://www.weather-lab.example/viewer", t.getUrls()[0].getURL());
    }

    @Test
    public void theTimedCheckRefreshesTheListWhenTheNewestTimeChanged() throws Exception {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0)
                .edit().putInt("time_interval_key", 1).commit();
        MainActivity ma = start(null);
        // The full list, whose first entry is the newest time.
        List<String> times = get(ma, "last24HourTimes");
        // the list as it stood one step ago
        set(ma, "last24HourTimes", new ArrayList<>(times.subList(1, times.size())));

        // Calling run() directly performs one check without waiting for a timer.
        new CheckForNewImages(ma, PRODUCTS_URL + "SNPP-FC").run();
        // Waits up to 10 s for the activity's newest time to match the full list again.
        waitFor(() -> times.get(0).equals(AppTestBase.<List<String>>get(ma, "last24HourTimes").get(0)), 10000);

        assertEquals(local(times.get(0)), ((Spinner) ma.findViewById(R.id.timechooser)).getItemAtPosition(0));
        // The refresh clears overlay 0's tile cache once.
        assertEquals(1, (int) get(overlays(ma).get(0), "cacheClears"));

        List<String> current = get(ma, "last24HourTimes");
        new CheckForNewImages(ma, PRODUCTS_URL + "SNPP-FC").run();
        waitFor(() -> false, 2000);
        // When the newest time is unchanged, the check leaves the list object and the caches
        // alone.
        assertSame(current, get(ma, "last24HourTimes"));
        assertEquals(1, (int) get(overlays(ma).get(0), "cacheClears"));

        // the refreshed list is still at position 0, so the next time picked shows
        ((Spinner) ma.findViewById(R.id.timechooser)).setSelection(1);
        idle();
        // With interval 1, selecting spinner position 1 shows overlay 5 - 1 = 4.
        assertEquals(4, shownAlone(overlays(ma)));
    }

    @Test
    public void rotationKeepsProductAnimationAndTimeChoices() throws Exception {
        // The first start loads the categories that the intent below is built from.
        start(null);
        ActivityController<MainActivity> controller = launch(new android.content.Intent()
                .putExtra("CURRENT_PRODUCT", product(category("Infrared"), "Global Infrared"))
                .putExtra("CURRENT_CATEGORY", category("Infrared")));
        MainActivity ma = controller.get();
        AlertDialog d = openDialog(ma, R.id.action_anim_control);
        ((SeekBar) d.findViewById(R.id.anim_seek)).setProgress(85);
        d.findViewById(R.id.anim_rock).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);
        d = openDialog(ma, R.id.action_time);
        shadowOf(d).clickOnItem(1);
        d.findViewById(R.id.tz_utc).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);
        ma.findViewById(R.id.playpause).performClick();

        // recreate() destroys and rebuilds the activity, as a rotation does, with its saved state.
        MainActivity rotated = controller.recreate().get();
        idle();

        assertNotSame(ma, rotated);
        assertEquals("Infrared", text(rotated, R.id.category_label));
        assertEquals("Global Infrared", text(rotated, R.id.product_label));
        assertTrue(rotated.playing);
        assertTrue(rotated.findViewById(R.id.playpause).isSelected());
        assertTrue(rotated.rock);
        assertEquals(85, (int) get(rotated, "currentSeekVal"));
        // A seek value of 85 gives a 150 ms duration.
        assertEquals(150, (int) get(rotated, "currentDuration"));
        assertEquals(1, rotated.getListChoice());
        assertEquals("TIME_UTC", rotated.getCurrentTimeZone());
        List<String> times = get(rotated, "last24HourTimes");
        // Interval 1 puts time index 2 at spinner position 1, shown in UTC.
        assertEquals(shown(times.get(2), "MMM dd, yyyy HH:mm:ss z", TimeZone.getTimeZone("UTC")),
                ((Spinner) rotated.findViewById(R.id.timechooser)).getItemAtPosition(1));
    }

    /** RetrieveTimesTask hands on the newest times first, 24 at most. */
    @Test
    public void timesComeNewestFirstAndAtMostTwentyFour() throws Exception {
        // doInBackground runs here on the test thread and returns the list directly.
        List<String> many = new RetrieveTimesTask(null).doInBackground(PRODUCTS_URL + "nexrad");
        List<String> few = new RetrieveTimesTask(null).doInBackground(PRODUCTS_URL + "NOAA20-FC");

        // This product has more times than the limit, so it is cut to 24.
        assertEquals(24, many.size());
        assertEquals(12, few.size());
        for (List<String> times : List.of(many, few)) {
            for (int i = 1; i < times.size(); i++) {
                // Strictly decreasing text order. Timestamps in the form yyyyMMdd.HHmmss sort as
                // text in time order, so this means newest first with no duplicates.
                assertTrue(times.get(i - 1).compareTo(times.get(i)) > 0);
            }
        }
        // An unknown product gives an empty list, not null.
        assertTrue(new RetrieveTimesTask(null).doInBackground(PRODUCTS_URL + "no-such-product").isEmpty());

        // a response cut off while it is read gives no times, as a failed request does
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    // The header promises 100 bytes, but the body stops partway through the JSON.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n[{\"times\":".getBytes());
                    Thread.sleep(500);
                    // A zero linger makes the close reset the connection, so the client's read
                    // fails instead of seeing a normal end.
                    s.setSoLinger(true, 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            // A read that breaks partway returns null, unlike the empty list for an unknown
            // product.
            assertNull(new RetrieveTimesTask(null).doInBackground("http://localhost:" + server.getLocalPort() + "/"));
        }
    }
}
