package edu.valdezo.ssec.isee;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.gson.Gson;

import edu.valdezo.ssec.librealearth.AnimationDialog;
import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.Constants;
import edu.valdezo.ssec.librealearth.MapStateManager;
import edu.valdezo.ssec.librealearth.Product;
import edu.valdezo.ssec.librealearth.RetrieveProductsTask;
import edu.valdezo.ssec.librealearth.TimeDialog;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

/**
 * Main screen. Shows up to six recent images of one product as stacked tile overlays, and lets the
 * user pick one time or animate through them. Product, favorites, interval, time zone and
 * animation settings are kept across restarts through the instance state and the activity's
 * preferences.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
                                                               GoogleApiClient.OnConnectionFailedListener,
                                                               com.google.android.gms.location.LocationListener,
                                                               View.OnClickListener,
                                                               OnMapReadyCallback,
                                                               TimeDialog.TimeDialogListener,
                                                               InfoDialog.InfoDialogListener,
                                                               GoogleMap.OnMyLocationButtonClickListener,
                                                               AnimationDialog.AnimationDialogListener
{
    final private static String TAG = "ISEE.MA";
    public static boolean DEBUG;
    /**
     * These statics outlive the activity, so the menu toggles and the time zone persist across
     * recreation within the process.
     */
    private static boolean mapLabelsOn = true;
    private static boolean locServicesOn = true;

    private static Location mLocation;
    private GoogleMap mMap;
    private MapView mMapView;

    boolean playing = false;
    boolean incrementing = true;
    boolean needsPause = true;
    private int numLayers = 6;
    private static final int NUM_IMAGES = 6;   // max number of displayed images/time durations
    private static final int MAX_LAYERS = 6;   // max number of time durations
    private static final int DEFAULT_ZOOM = 6;
    private RetrieveTimesTask rtt = null;
    private RetrieveProductsTask rpt = null;
    private static final String SSEC_IMAGE_TIMES_URL = "https://isee.ssec.valdezo.edu/api/products?products=";
    private static final String SSEC_PRODUCTS_URL = "https://isee.ssec.valdezo.edu/api/products?exclude=times";
    private static final String SSEC_MAP_ON = "&lines=labels";
    private static final String SSEC_MAP_OFF = "";  // Used to indicate map lines/labels off
    private static final String SSEC_MAP_URL_FORMAT_END = "&x=%d&y=%d&z=%d";
    private static final String CLIENT = "&client=ISEE";
    private static String currentMap = SSEC_MAP_ON;
    
    private int currentDuration = INITIAL_DURATION; // Current animation rate duration in milliseconds
    private static final int INITIAL_DURATION = 300; // Initial animation rate duration in milliseconds
    private int currentSeekVal = 50; // From 1 to 100, reflects setting in AnimationDialog seekbar, but decoupled due to setProgress() issues
    private Spinner spinner = null;
    Timer timer = null;  // Image Times Retrieval timer
    TimerTask timesTask = null;  // Image Times Retrieval task, scheduled in onStart
    Timer animationTimer = null;
    TimerTask animationTask = null;
    /**
     * Created on the main thread along with the activity. Runnables posted from the timer thread
     * therefore run on the UI thread, where the overlays can be changed.
     */
    final Handler handler = new Handler();
    ImageButton playPauseButton;
    boolean rateChanged = false;
    boolean modeChanged = false;
    boolean rock = false;

    private static String currentTimeZone = "TIME_LOCAL";
    private List<String> selectionTimes = null;
    private List<String> selectionTimesDisplay = null;
    private List<String> last24HourTimes = null;
    ArrayAdapter<String> adapter = null;
    private boolean timeZoneSwitch = false;
    private ArrayList<TileOverlay> mTileOverlay = new ArrayList<TileOverlay>();

    private String VERSION = "&version=1.0.2";
    private String DEVICE = "&device=Android";

    private Product currentProduct = null;
    public static Category currentCategory = null;
    private String currentTime = "";
    /**
     * Starts at the last overlay position and is reset to numLayers - 1 whenever the animation
     * stops or restarts.
     */
    private int currentLayer = numLayers - 1;
    /**
     * Step through last24HourTimes: 1, 2 or 4, equal to 2 raised to the power listChoice.
     */
    private int timeInterval = 1;
    private int listChoice = 0;    // default time list selection state

    private boolean fromIntent = false;
    private boolean fromSavedInstanceState = false;

    public static final String DEFAULT_CATEGORY = "VIIRS";
    public static final String DEFAULT_PRODUCT_NAME = "SNPP False Color";
    public static final String LAST_ISEE_PRODUCT = "LAST_PRODUCT";
    public static final String LAST_ISEE_CATEGORY = "LAST_CATEGORY";

    public static final String CURRENT_CATEGORY_INDEX = "CURRENT_CATEGORY_INDEX";
    public static final String CURRENT_PRODUCT_INDEX = "CURRENT_PRODUCT_INDEX";

    public static final String ALL_PRODUCTS = "ALL_PRODUCTS";
    public static final String CAT_PRODUCTS = "CAT_PRODUCTS";

    public static ArrayList<Category> allProducts = null;
    public static final String FAVORITES_CATEGORY = "Favorites";
    private static boolean inFaves = false;
    private static int favesIndex = 0;

    public static final String KEY_ANIMATION_STATE = "ANIMATION_STATE";

    // Location data stuff
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    // Favorites from shared preferences are merged into the product list only once
    private static boolean needsInit = true;

    @Override
    protected void onDestroy() {
        if (DEBUG) Log.d(TAG, "onDestroy() in...");
        super.onDestroy();

        mMapView.onDestroy();

        // Stops a running animation and puts the frame state back to its reset values. cancel only
        // stops the task; purge drops it from the timer's queue.
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
            animationTimer.purge();
            currentLayer = numLayers - 1;
            needsPause = true;
            incrementing = true;
        }
        // Stops the 15-minute image time checks scheduled in onStart, and the animation thread.
        timer.cancel();
        animationTimer.cancel();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mMapView.onLowMemory();
        if (DEBUG) Log.d(TAG, "onLowMemory() in...");
        if (DEBUG) Log.d(TAG, "Forcing garbage collection");
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mMapView.onPause();
        if (DEBUG) Log.d(TAG, "onPause() in...");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mMapView != null) mMapView.onResume();

        if (DEBUG) Log.d(TAG, "onResume() in...");

        // Any running task is cancelled before a new one is scheduled, so two tasks never drive
        // the frames at once. If playing was restored from onCreate's bundle, the animation starts
        // again with no delay and a period of currentDuration milliseconds.
        if (animationTask != null) {
            animationTask.cancel();
            animationTimer.purge();
            currentLayer = numLayers - 1;
            needsPause = true;
            incrementing = true;
        }
        if (playing) {
            animationTask = new AnimationTimerTask();
            animationTimer.schedule(animationTask, 0, currentDuration);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        if (DEBUG) Log.d(TAG, "onRestoreInstanceState() in...");

        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        Product p = savedInstanceState.getParcelable("CURRENT_PRODUCT");
        Category c = savedInstanceState.getParcelable("CURRENT_CATEGORY");
        if (p != null && c != null) {
            if (DEBUG) Log.d(TAG, "Restoring category: " +
                    c.getName() + " and product: " + p.getName());
            currentProduct = p;
            currentCategory = c;
            this.invalidateOptionsMenu();
        }

        // Restore interval choice
        listChoice = savedInstanceState.getInt("time_interval_key");
        // listChoice 0, 1 and 2 give intervals of 1, 2 and 4. For example, listChoice 2 uses every
        // fourth time.
        this.timeInterval = (int) Math.pow(2, listChoice);

        // Restore timezone choice
        currentTimeZone = savedInstanceState.getString("time_zone_key");

        // This runs after onStart, which has already created the lists and adapter that
        // updateTimeList refills.
        updateTimeList();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // allProducts is static, so the product list is fetched once per process and reused by
        // later activity instances.
        if (allProducts == null) {
            // Getting ALL product information from ISEE server
            rpt = (RetrieveProductsTask) new RetrieveProductsTask().execute(SSEC_PRODUCTS_URL);
            try {
                // get() waits for the task to finish, so onStart goes no further until the product
                // list is back. An exception leaves allProducts null.
                allProducts = rpt.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            if (allProducts != null) {
                // Add Favorites category to the list; it's new, and not downloaded
                Category favesCategory = new Category(FAVORITES_CATEGORY);
                // Favorites is not on the server; it is added locally and sorted in with the rest.
                // favesIndex is taken after sorting because sorting moves the category. It stays
                // valid only while allProducts is not re-sorted or added to.
                allProducts.add(favesCategory);
                // And resort list
                Collections.sort(allProducts);
                // Related, save location in list for later work
                favesIndex = allProducts.indexOf(favesCategory);
            }
        }

        // Nothing below can run without a product list. The user is told, and onStart returns
        // before the times, location client, map and timer are set up.
        if (allProducts == null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.no_net_title);
            alertBuilder.setMessage(R.string.no_net_msg);
            alertBuilder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = alertBuilder.create();
            if (DEBUG) Log.d(TAG, "No network!");
            alert.show();
            this.onStop();
            return;
        }

        // Do this once only, to flesh out the allProducts/Categories structure with stuff from Shared Prefs; data will
        // come in useful in OnPrepareOptionsMenu() and also ProductsActivity so that favorites are properly marked if
        // they have been set previously
        if (needsInit) {
            // Each stored favorite is keyed by product id and holds a JSON array of category name,
            // then product name, so element 1 is the name. faveIds collects every id seen, so a
            // product listed in several categories is added to Favorites only once.
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            ArrayList<Product> menuFaves = allProducts.get(favesIndex).getProducts();
            ArrayList<String> faveIds = new ArrayList<String>();
            for (Category c : allProducts) {
                for (Product p : c.getProducts()) {
                    String id = p.getProductId();
                    if (sharedPref.contains(id)) {
                        String faveName = new Gson().fromJson(sharedPref.getString(id, null), String[].class)[1];
                        if (!faveIds.contains(id)) {
                            menuFaves.add(new Product(id, faveName, faveName));
                            if (DEBUG) Log.d(TAG, "Found favorite: " + faveName);
                        }
                    }
                    faveIds.add(id);
                }
            }
            // And resort list if new favourite added
            if (menuFaves.size() > 1) Collections.sort(menuFaves);
            // Don't do again
            needsInit = false;
        }

        // Use saved data if we're not coming in from an intent or savedInstanceState
        // (in which case we already have the data)
        if (!fromIntent && !fromSavedInstanceState) {
            // Special init case using saved data
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            // This is a cold start: the defaults are replaced by the names saved in
            // onSaveInstanceState or onCreate. The lookup is by name. If no category and product
            // match, currentProduct and currentCategory keep their previous values.
            String defaultName = DEFAULT_PRODUCT_NAME;
            String defaultCategory = DEFAULT_CATEGORY;
            if (DEBUG) Log.d(TAG, "Init Cat: " + defaultCategory + ", Prd: " + defaultName);
            if (sharedPref.contains(LAST_ISEE_PRODUCT)) {
                defaultName = sharedPref.getString(LAST_ISEE_PRODUCT, DEFAULT_PRODUCT_NAME);
                defaultCategory = sharedPref.getString(LAST_ISEE_CATEGORY, DEFAULT_CATEGORY);
                if (DEBUG) Log.d(TAG, "Found in Shared Prefs: " + defaultCategory + ", Prd: " + defaultName);
            }
            // Find the corresponding product from the master list, which should
            // now include a "target" category called Favorites
            for (Category c : allProducts) {
                if (c.getName().equals(defaultCategory)) {
                    for (Product p : c.getProducts()) {
                        if (p.getName().equals(defaultName)) {
                            currentProduct = p;
                            currentCategory = c;
                            if (DEBUG) Log.d(TAG, "Updated from master: " + c.getName() + ", Prd: " + p.getName());
                            break;
                        }
                    }
                }
            }
        }

        // Start up image times retrieval
        rtt = (RetrieveTimesTask) new RetrieveTimesTask(this).execute(SSEC_IMAGE_TIMES_URL + currentProduct.getProductId());
        try {
            // This also waits for the task. A null result means no times could be fetched, so the
            // same dialog is shown and setup stops.
            last24HourTimes = rtt.get();
            if (last24HourTimes == null) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.no_net_title);
                alertBuilder.setMessage(R.string.no_net_msg);
                alertBuilder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = alertBuilder.create();
                if (DEBUG) Log.d(TAG, "NO NETWORK!");
                alert.show();
                this.onStop();
                return;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        spinner = (Spinner) findViewById(R.id.timechooser);
        selectionTimes = new ArrayList<String>();
        // Will contain local or UTC time, according to user prefs
        selectionTimesDisplay = new ArrayList<String>();

        String serverTime;
        Date dispTime = null;
        // Use the latest available times, spaced by the selected interval
        for (int i = 0; i < NUM_IMAGES; i++) {
            // i * timeInterval + 1 <= size is the same bound as i * timeInterval < size. With 10
            // times and an interval of 4, only indices 0, 4 and 8 are used, so three images are
            // listed.
            if (i * timeInterval + 1 <= last24HourTimes.size()) {
                serverTime = last24HourTimes.get(i * timeInterval);
                selectionTimes.add(serverTime);

                // Add time in configured format for display to user
                try {
                    // Tell the formatter in which timezone to interpret the supplied date
                    sdfServer.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Parse the supplied date using the timezone provided
                    dispTime = sdfServer.parse(serverTime);
                    // And finally for display in the selection list
                    String timeToDisplay;
                    // Set the local formatter to the device timezone for display
                    sdfDisplayLoc.setTimeZone(TimeZone.getDefault());
                    // Get config that specifies which formatter to use
                    // Server times are always parsed as UTC; only the display format varies. Any
                    // stored value other than TIME_UTC shows device-local time.
                    if (currentTimeZone.equals("TIME_UTC")) {
                        timeToDisplay = sdfDisplayUTC.format(dispTime);
                    } else {
                        timeToDisplay = sdfDisplayLoc.format(dispTime);
                    }
                    if (DEBUG) Log.d(TAG, "time for display: " + timeToDisplay);

                    selectionTimesDisplay.add(timeToDisplay);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // numLayers follows the number of times actually listed, which can be fewer than
        // NUM_IMAGES. A time that fails to parse stays in selectionTimes but is left out of the
        // display list.
        numLayers = selectionTimesDisplay.size();
        // These are the same reset values used every time the animation stops or restarts.
        currentLayer = numLayers - 1;
        needsPause = true;
        incrementing = true;

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, selectionTimesDisplay);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new TimesOnItemSelectedListener());
        // currentTime holds the form the spinner listener compares against. It starts at list
        // position 0, the spinner's initial selection.
        currentTime = "_" + last24HourTimes.get(0).replace('.', '_');

        if (DEBUG) Log.d(TAG, "Initial default image time: " + currentTime);

        // location
        if (DEBUG) Log.d(TAG, "Creating, connecting to LocationClient...");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
        if (DEBUG) Log.d(TAG, "mGoogleApiClient created ok...");

        // The map arrives later in onMapReady, which is where the tile overlays are created.
        // Spinner selections made before then find no overlays and return.
        mMapView.getMapAsync(this);

        // Start scheduler for times checking every 15 minutes
        timesTask = new CheckForNewImages(this, SSEC_IMAGE_TIMES_URL + currentProduct.getProductId());
        timer.schedule(timesTask, 900000, 900000);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        if (DEBUG) Log.d(TAG, "onSaveInstanceState() in...");
        super.onSaveInstanceState(bundle);

        if (DEBUG) Log.d(TAG, "Cur cat: " + currentCategory.getName() + ", Cur prd: " + currentProduct.getName());

        // Save last item from Category/Product; will be used in onStart
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Names are stored, not ids; onStart's cold-start lookup matches on them.
        editor.putString(LAST_ISEE_PRODUCT, currentProduct.getName());
        editor.putString(LAST_ISEE_CATEGORY, currentCategory.getName());
        editor.commit();

        bundle.putParcelable("CURRENT_PRODUCT", currentProduct);
        bundle.putParcelable("CURRENT_CATEGORY", currentCategory);
        // Keep animation state in case of rotation
        bundle.putBoolean(KEY_ANIMATION_STATE, playing);

        // Save mode and seek bar progress
        bundle.putBoolean("anim_mode_key", rock);
        // The seek value and duration are saved as a pair. onCreate restores both, so the rate
        // does not need recomputing.
        bundle.putInt("anim_dwell_key", currentSeekVal);
        bundle.putInt("anim_duration_key", currentDuration);

        // Store timezone choice
        bundle.putString("time_zone_key", currentTimeZone);

        // Save interval choice
        bundle.putInt("time_interval_key", listChoice);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (DEBUG) Log.d(TAG, "onStop() in...");

        if (mMapView != null) {
            // Save last map state including location position
            MapStateManager mgr = new MapStateManager(this);
            // Only the camera state is saved. onMapReady reads it back when location cannot be
            // used.
            if (mMap != null) mgr.saveMapState(mMap);
        }

        // onStart schedules the image time checks and connects a new location client again
        if (timesTask != null) timesTask.cancel();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG) Log.d(TAG, "onCreate() in...");

        // The instance state is checked first; the intent extras are read only on a fresh start.
        // Either path sets a flag that makes onStart skip the preference lookup.
        if (savedInstanceState != null) {
            //Restore the state members from SavedInstanceState
            Product p = savedInstanceState.getParcelable("CURRENT_PRODUCT");
            Category c = savedInstanceState.getParcelable("CURRENT_CATEGORY");
            if (p != null) {
                if (DEBUG) Log.d(TAG, "New product from savedInstanceState: " + p.getName());
                this.invalidateOptionsMenu();
                currentProduct = p;
                currentCategory = c;
                fromSavedInstanceState = true;
            }

            // If animation is on when a rotation occurs, stay animated
            playing = savedInstanceState.getBoolean(KEY_ANIMATION_STATE, false);
            if (DEBUG) Log.d(TAG, "ABC playing flag from Bundle: " + playing);
            rock = savedInstanceState.getBoolean("anim_mode_key", rock);
            currentSeekVal = savedInstanceState.getInt("anim_dwell_key", currentSeekVal);
            currentDuration = savedInstanceState.getInt("anim_duration_key", currentDuration);

        } else {
            // First check for extras bundle data
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Product p = extras.getParcelable("CURRENT_PRODUCT");
                Category c = extras.getParcelable("CURRENT_CATEGORY");
                if (p != null) {
                    if (DEBUG) Log.d(TAG, "New product from Intent: " + p.getName());
                    this.invalidateOptionsMenu();
                    currentProduct = p;
                    currentCategory = c;
                    fromIntent = true;
                }
            }
        }

        // If we have something to put in Shared Prefs, do so
        if (fromIntent || fromSavedInstanceState) {
            // Writes the product to the preferences right away so the next cold start opens on it.
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(LAST_ISEE_PRODUCT, currentProduct.getName());
            editor.putString(LAST_ISEE_CATEGORY, currentCategory.getName());
            editor.commit();
        }

        // Timers for image time checks and animation
        timer = new Timer();
        animationTimer = new Timer();

        sdfDisplayUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfDisplayLoc.setTimeZone(TimeZone.getDefault());

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /*
         * Get version info and create VERSION string to pass to the server
        */
        PackageManager pm = this.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
            // If the lookup fails, VERSION keeps its default value.
            VERSION = "&version=" + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        if (DEBUG) Log.d(TAG, "play/pause...");
        // Single play/pause button reflected via state; click method will handle updating
        playPauseButton = (ImageButton) findViewById(R.id.playpause);
        playPauseButton.setOnClickListener(this);

        // Coming back from rotation may have been animated;
        // set the play or stop state as appropriate
        if (playing) {
            // A restored playing state shows the pause image; onResume starts the frames.
            playPauseButton.setSelected(true);
            playPauseButton.setImageResource(R.drawable.pause);
        } else {
            playPauseButton.setSelected(false);
            playPauseButton.setImageResource(R.drawable.play_button);
        }

        /*
         * Retrieve shared preferences for current selections
         */
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        // Get time zone setting
        if (prefs.contains("time_zone_key")) {
            currentTimeZone = prefs.getString("time_zone_key", currentTimeZone);
        }
        // Get product duration choice
        if (prefs.contains("time_interval_key")) {
            listChoice = prefs.getInt("time_interval_key", listChoice);
            timeInterval = (int) Math.pow(2, listChoice);
        }
        // Get animation mode and speed, saved together by onDialogAnimSelected
        rock = prefs.getBoolean("anim_mode_key", rock);
        currentSeekVal = prefs.getInt("anim_dwell_key", currentSeekVal);
        currentDuration = prefs.getInt("anim_duration_key", currentDuration);

        if (DEBUG) Log.d(TAG, "Control UI loaded, about to init map...");

        MapsInitializer.initialize(this);

        mMapView = (MapView) findViewById(R.id.wxmap);
        // The map view gets an empty bundle, so its own state is not carried through the instance
        // state. The camera is restored through MapStateManager instead.
        mMapView.onCreate(new Bundle());
    }

    /**
     * Formatter for image times as provided by the server
     */
    SimpleDateFormat sdfServer = new SimpleDateFormat("yyyyMMdd.HHmmss");
    // For display in interface with time zone converted automatically
    SimpleDateFormat sdfDisplayUTC = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss z");
    SimpleDateFormat sdfDisplayLoc = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a z");

    /**
     * Adds a tile overlay layer to the map, fetching image tiles for one time as they are needed.
     *
     * @param index index of the time, plucked from the hour list, for a specific image
     */
    private void addTileLayer(final int index) {

        // Tiles are 256 by 256 pixels. The URL is built each time a tile is requested, and it
        // reads last24HourTimes, timeInterval, currentMap and currentProduct at that moment.
        // Clearing a tile cache is what makes a change to any of these show up. For example, index
        // 2 with timeInterval 4 uses entry 8 of last24HourTimes.
        UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public synchronized URL getTileUrl(int x, int y, int z) {

                // time chosen for a single layer
                String oneTime = last24HourTimes.get(index * timeInterval);
                // The '.' in the server time becomes '_' and a '_' is prefixed, the same form
                // currentTime uses. yyyyMMdd.HHmmss becomes _yyyyMMdd_HHmmss.
                oneTime = "_" + oneTime.replace('.', '_');

                // Locale.US keeps the x, y and z digits ASCII whatever the device locale. The
                // three %d in SSEC_MAP_URL_FORMAT_END take x, y and z in that order.
                String queryString = String.format(Locale.US, "https://isee.ssec.valdezo.edu/api/image?products=" + currentProduct.getProductId() +
                        oneTime + SSEC_MAP_URL_FORMAT_END + currentMap + DEVICE + CLIENT + VERSION, x, y, z);
                if (DEBUG) Log.d(TAG, "URL: " + queryString);
                URL url = null;
                try {
                    url = new URL(queryString);
                } catch (MalformedURLException e) {
                    // A malformed URL becomes an unchecked error instead of a null return.
                    throw new AssertionError(e);
                }
                return url;
            }
        };
        if (DEBUG) Log.d(TAG, "tileProvider: " + tileProvider);

        TileOverlayOptions opts = new TileOverlayOptions();
        if (DEBUG) Log.d(TAG, "TOO default Z-index: " + opts.getZIndex());
        // A higher z-index draws on top. With six layers, time index 0 gets z-index 6 and index 5
        // gets 1. While every overlay is still visible, the image for position 0 of
        // last24HourTimes therefore covers the others.
        opts.zIndex(Math.abs(index - (numLayers - 1)) + 1);
        // 0.1 means 10% transparent, so the base map shows faintly through each image.
        opts.transparency(0.1f);
        if (DEBUG) Log.d(TAG, "TOO new Z-index: " + opts.getZIndex());
        mTileOverlay.add(mMap.addTileOverlay(opts.tileProvider(tileProvider)));
    }

    /**
     * Makes the tile overlays again, as onMapReady makes them, when their number is no longer
     * numLayers. Before the map is ready, onMapReady makes them.
     */
    private void remakeLayers() {
        if (mMap == null || mTileOverlay.size() == numLayers) return;
        for (TileOverlay t : mTileOverlay) {
            t.remove();
        }
        mTileOverlay.clear();
        for (int i = numLayers - 1; i >= 0; i--) {
            addTileLayer(i);
        }
    }

    public int getListChoice() {
        return listChoice;
    }

    public void setListChoice(int listChoice) {
        this.listChoice = listChoice;
    }

    public String getCurrentTimeZone() {
        return currentTimeZone;
    }

    public void setCurrentTimeZone(String currentTimeZone) {
        MainActivity.currentTimeZone = currentTimeZone;
    }

    private void goToCurrentLocation(Location currentLocation) {
        if (currentLocation == null) {
            // Dummy check
            Toast.makeText(this, "Current location isn't available", Toast.LENGTH_SHORT).show();
        } else {
            // Center at same zoom level as user zoom
            Toast.makeText(this, "Moving to new location", Toast.LENGTH_SHORT).show();
            // Recenters at the map's present zoom rather than at a fixed level.
            LatLng coords = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            if (mMap != null) {
                synchronized (mMap) {
                    // Zoom to current zoom level
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(coords, mMap.getCameraPosition().zoom);
                    mMap.moveCamera(cu);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_time:
                if (DEBUG) Log.d(TAG, "Time Options selected...");
                DialogFragment dialog = new TimeDialog();
                dialog.show(getFragmentManager(), "ISEE");
                return true;
            case R.id.action_anim_control:
                if (DEBUG) Log.d(TAG, "Animation Options selected...");
                dialog = new AnimationDialog();
                dialog.show(getFragmentManager(), "ISEE");
                return true;
            case R.id.action_about:
                if (DEBUG) Log.d(TAG, "About selected...");
                // Create an instance of the dialog fragment and show it
                dialog = new InfoDialog();
                dialog.show(getFragmentManager(), "ISEE");
                return true;
            case R.id.action_loc_svcs:
                if (DEBUG) Log.d(TAG, "Location Services toggled...");
                // setMyLocationEnabled throws SecurityException without location permission. The
                // flag changes only after the call succeeds, so on failure it stays as it was.
                try {
                    if (locServicesOn) {
                        mMap.setMyLocationEnabled(false);
                        locServicesOn = false;
                    } else {
                        mMap.setMyLocationEnabled(true);
                        locServicesOn = true;
                    }
                } catch (SecurityException e) {
                    if (DEBUG) Log.d(TAG, "Location Services not allowed on this device");
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_map_labels:
                if (DEBUG) Log.d(TAG, "Map Base/Labels toggled...");
                // MAP_TYPE_NONE hides the base map, leaving only the image tiles.
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mapLabelsOn = false;
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapLabelsOn = true;
                }
                // Force new images to be fetched with desired map background/labels selection
                for ( TileOverlay t : mTileOverlay) {
                    t.clearTileCache();
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_map_lines:
                if (DEBUG) Log.d(TAG, "Map Lines toggled...");
                // Toggle the map lines/labels on the server side; force new images
                // with the desired state
                if (currentMap.equals(SSEC_MAP_OFF)) {
                    // currentMap is appended to every tile URL. The cached tiles are cleared so
                    // they are refetched with or without the lines and labels the server draws.
                    currentMap = SSEC_MAP_ON;
                } else {
                    currentMap = SSEC_MAP_OFF;
                }
                // Force new images to be fetched with desired map lines/labels selection
                for ( TileOverlay t : mTileOverlay) {
                    t.clearTileCache();
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_products:
                if (DEBUG) Log.d(TAG, "Products selected...");
                // Goes to CategoriesActivity, which makes a choice of product/category
                Intent intent = new Intent(this, CategoriesActivity.class);
                // allProducts, including the local Favorites category, goes with the intent.
                intent.putParcelableArrayListExtra(ALL_PRODUCTS, allProducts);
                startActivity(intent);
                return true;
            case R.id.action_favorites:
                SharedPreferences sharedPref;
                SharedPreferences.Editor editor;
                Gson gson;
                // onPrepareOptionsMenu sets inFaves from whether the preferences hold the current
                // product id.
                if (inFaves) {
                    if (DEBUG) Log.d(TAG, "Removing prod from faves...");
                    sharedPref = getPreferences(Context.MODE_PRIVATE);
                    editor = sharedPref.edit();

                    // Read data back so we can find and remove product from category list if still
                    // appropriate
                    gson = new Gson();
                    String json = sharedPref.getString(currentProduct.getProductId(), null);
                    // The stored array is category name, then product name, as written by the add
                    // branch below. A missing entry gives null, and nothing changes.
                    String[] currentFave = gson.fromJson(json, String[].class);
                    if (currentFave != null) {
                        String catName = currentFave[0];
                        String prodName = currentFave[1];
                        ArrayList<Product> faveProducts = allProducts.get(favesIndex).getProducts();
                        // Find index of currentProduct in Favorites list; see if it's still there
                        int productIndex = 0;
                        boolean foundProd = false;
                        // Matches by product id; productIndex ends at the matching position.
                        for (Product p : faveProducts) {
                            if (p.getProductId().equals(currentProduct.getProductId())) {
                                foundProd = true;
                                break;
                            }
                            productIndex++;
                        }
                        // Remove and update preferences and Favorites list
                        if (foundProd) {
                            faveProducts.remove(productIndex);
                            allProducts.get(favesIndex).setProducts(faveProducts);
                            // Remove from preferences
                            editor.remove(currentProduct.getProductId());
                            editor.commit();
                        }
                        // Now find object that was actually stored, treat the same as if it were
                        // selected from anywhere else
                        for (Category c : allProducts) {
                            // After removal, the view switches back to the product in the category
                            // it was added from, found by the stored names. If the names no longer
                            // match, currentCategory and currentProduct keep their values.
                            if (c.getName().equals(catName)) {
                                // Either way we need to update the category ...
                                currentCategory = c;
                                // ...and also get the corresponding product
                                for (Product p : c.getProducts()) {
                                    if (p.getName().equals(prodName)) {
                                        currentProduct = p;
                                    }
                                }
                            }
                        }
                        // Update product category label
                        TextView t = (TextView) findViewById(R.id.category_label);
                        t.setText(currentCategory.getName());
                        // Update the menu item indicating what to do
                        item.setTitle("Add to Favorites");
                        inFaves = false;
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                        alertBuilder.setTitle("Favorites Change");
                        alertBuilder.setMessage(currentProduct.getName() + " has been removed from your Favorites");
                        alertBuilder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    }
                } else {
                    if (DEBUG) Log.d(TAG, "Adding prod to faves...");
                    sharedPref = getPreferences(Context.MODE_PRIVATE);
                    editor = sharedPref.edit();

                    // Add ISEE category/product to list of favorites
                    // First put in Shared Prefs
                    gson = new Gson();
                    List<String> faveList = new ArrayList<String>();
                    faveList.add(currentCategory.getName());
                    faveList.add(currentProduct.getName());
                    // The array is stored under the product id as key. These keys share the
                    // preference file with LAST_PRODUCT, LAST_CATEGORY and the time zone, interval
                    // and animation keys.
                    String jsonString = gson.toJson(faveList);

                    // Store in shared pref with product id as key, category and product name as values (encoded as data structure)
                    editor.putString(currentProduct.getProductId(), jsonString);
                    editor.commit();

                    ArrayList<Product> faveProducts = allProducts.get(favesIndex).getProducts();
                    // The Favorites copy keeps the id and name; its third field is empty.
                    Product p = new Product(currentProduct.getProductId(), currentProduct.getName(), "");
                    faveProducts.add(p);
                    // And resort list
                    Collections.sort(faveProducts);
                    // Update menu item
                    item.setTitle("Remove from Favorites");
                    inFaves = true;
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setTitle("Favorites Change");
                    alertBuilder.setMessage(currentProduct.getName() +
                            " has been added to your Favorites.\n" +
                            "It can be found in category: " + FAVORITES_CATEGORY + " > " + currentProduct.getName());
                    alertBuilder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (DEBUG) Log.d(TAG, "onPrepareOptionsMenu in...");

        // Assure right resource is reflected in top panel
        TextView t = (TextView) findViewById(R.id.category_label);
        if (currentCategory == null) {
            t.setText("Global Infrared");
        } else {
            t.setText(currentCategory.getName());
        }
        t = (TextView) findViewById(R.id.product_label);
        if (currentProduct == null) {
            t.setText("Global Imagery");
        } else {
            t.setText(currentProduct.getName());
        }

        // Set favorites menu text as appropriate
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        MenuItem faves = menu.findItem(R.id.action_favorites);
        // Both the Favorites title and inFaves depend on whether the product id is a preference
        // key.
        if (currentProduct != null && sharedPref.contains(currentProduct.getProductId())) {
            faves.setTitle("Remove from Favorites");
            inFaves = true;
        } else {
            faves.setTitle("Add to Favorites");
            inFaves = false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (DEBUG) {
            Log.d(TAG, "onConnectionFailed...");
            Log.d(TAG, "Result err msg: " + result.getErrorMessage());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // When location is turned off in the menu, no updates are requested.
        if (!locServicesOn) return;

        if (DEBUG) Log.i(TAG, "Connected to location service");
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(3600000); // Update location every hour (in milliseconds)
        mLocationRequest.setFastestInterval(2 * 60 * 1000); // fastest update to 2 mins (in milliseconds)
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            // The last known location can be null. onLocationChanged fills mLocation later without
            // moving the map.
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLocation != null) {
                Log.d(TAG, "Lat: " + mLocation.getLatitude());
                Log.d(TAG, "Lon: " + mLocation.getLongitude());
                goToCurrentLocation(mLocation);
            } else {
                Log.d(TAG, "NULL LOCATION");
            }
        } catch (SecurityException e) {
            if (DEBUG) Log.d(TAG, "ABC SecurityException");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (DEBUG) Log.d(TAG, "onLocationChanged...");
        // Don't move the map after an update, just keep the most recent location
        mLocation = location;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.stop) {
            if (DEBUG) Log.d(TAG, "Stop button clicked...");
        }
        if (v.getId() == R.id.playpause) {
            if (DEBUG) Log.d(TAG, "Play button clicked...");
            // If only one image has been retrieved, we shouldn't be able to animate
            if (selectionTimes.size() <= 1) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle("Alert: Only 1 image exists for this product");
                alertBuilder.setMessage("ISEE cannot animate this product.");
                alertBuilder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = alertBuilder.create();
                alert.show();
                return;
            }
            // Stopping returns to the reset frame: overlay numLayers - 1 is shown and the spinner
            // goes to position 0, its matching time.
            if (playing) {
                if (DEBUG) Log.d(TAG, "was playing, cancel timer and null the task...");
                animationTask.cancel();
                animationTask = null;
                animationTimer.purge();
                currentLayer = numLayers - 1;
                needsPause = true;
                incrementing = true;

                // refresh layers and set proper current layer visible
                for (int i = 0; i < mTileOverlay.size(); i++) {
                    mTileOverlay.get(i).setVisible(false);
                }
                mTileOverlay.get(currentLayer).setVisible(true);

                // update UI
                playPauseButton.setImageResource(R.drawable.play_button);
                spinner.setSelection(0);
                playing = false;
                v.setSelected(false);

            } else {
                if (DEBUG) Log.d(TAG, "was NOT playing, start new TimerTask...");
                // Run the animation at the desired interval
                animationTask = new AnimationTimerTask();
                if (DEBUG) Log.d(TAG, "scheduling new TimerTask...");
                // Runs at once and then every currentDuration milliseconds.
                animationTimer.schedule(animationTask, 0, currentDuration);
                if (DEBUG) Log.d(TAG, "toggle button states and wrap up...");
                playPauseButton.setImageResource(R.drawable.pause);
                playing = true;
                v.setSelected(true);
            }
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (DEBUG) Log.d(TAG, "onMapReady...");
        mMap = googleMap;
        if (mapLabelsOn) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        }

        // One tile layer per displayed time
        for (int i = numLayers - 1; i >= 0; i--) {
            // Adding from the highest time index down to 0 puts the overlay for time index i at
            // list position numLayers - 1 - i. With six layers, position 0 holds index 5 and
            // position 5 holds index 0. The spinner listener, the stop button and the animation
            // task all rely on this order.
            addTileLayer(i);
        }

        // Make sure we have location permission
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // Without fine or coarse location permission, the saved camera is restored and the
            // method returns. The location-button listener further down is then never set.
            if (DEBUG) Log.d(TAG, "NO, NOT OK TO USE LOC SVCS");
            // Only restore last map position, as permission has not been given
            MapStateManager mgr = new MapStateManager(this);
            CameraPosition position = mgr.getSavedCameraPosition();
            if (position != null) {
                if (DEBUG) Log.d(TAG, "Restored state, Lat: " + position.target.latitude +
                        ", Lon: " + position.target.longitude);
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);
                if (update != null) mMap.moveCamera(update);
            }
            return;
        } else {
            // Reached only with fine or coarse permission, which setMyLocationEnabled requires.
            mMap.setMyLocationEnabled(locServicesOn);
        }

        if (!locServicesOn) {
            if (DEBUG) Log.d(TAG, "Loc Svcs OFF, moving to saved lat/lon state...");
            mMap.setOnMyLocationButtonClickListener(this);
            // Restore last map state including location position and zoom
            MapStateManager mgr = new MapStateManager(this);
            CameraPosition position = mgr.getSavedCameraPosition();
            if (position != null) {
                if (DEBUG) Log.d(TAG, "Restored state, Lat: " + position.target.latitude +
                        ", Lon: " + position.target.longitude);
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);
                if (update != null) mMap.moveCamera(update);
            }
            // The activity stays the button listener: it shows the location or the alert.
            return;
        } else {
            if (DEBUG) Log.d(TAG, "Loc Svcs ON, moving to last known location...");

            if (mLocation != null) {
                goToCurrentLocation(mLocation);
            }
        }

        // Location button listener
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                if (DEBUG) Log.d(TAG, "Location click override, setting appropriate zoom...");
                // Set zoom level to constant value (DEFAULT_ZOOM), and center on location
                if (mLocation != null) {
                    // Returning true consumes the click, so the map's own recentering does not run.
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), DEFAULT_ZOOM);
                    mMap.moveCamera(update);
                }
                return true;
            }
        });
    }

    @Override
    public void onDialogAnimSelected(DialogFragment dialog) {
        if (Constants.DEBUG) Log.d(TAG, "Callback from speed dialog...");

        // Get the selection value from the SeekBar
        AnimationDialog d = (AnimationDialog) dialog;
        int seekVal = d.getSeekVal();

        if (seekVal != currentSeekVal) {
            // only a change in tens of the seek value changes the rate
            int cspeed = currentSeekVal / 10;
            int nspeed = seekVal / 10;
            if (cspeed != nspeed) {
                currentSeekVal = seekVal;
                rateChanged = true;
                if (Constants.DEBUG) Log.d(TAG, "Change in animation rate...");
                switch (nspeed) {
                    case 0:
                        currentDuration = 800;
                        break;
                    case 1:
                        currentDuration = 700;
                        break;
                    case 2:
                        currentDuration = 600;
                        break;
                    case 3:
                        currentDuration = 500;
                        break;
                    case 4:
                        currentDuration = 400;
                        break;
                    case 5:
                        currentDuration = 300;
                        break;
                    case 6:
                        currentDuration = 250;
                        break;
                    case 7:
                        currentDuration = 200;
                        break;
                    case 8:
                        currentDuration = 150;
                        break;
                    case 9:
                        currentDuration = 100;
                        break;
                    case 10:
                        currentDuration = 75;
                        break;
                    default:
                        currentDuration = INITIAL_DURATION;
                }
            }
        }

        // If changes have been made (mode or rate), save to preferences now
        if (rateChanged || modeChanged) {
            // Mode, seek value and duration are written together so they are restored as one set.
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // always save current mode
            editor.putBoolean("anim_mode_key", rock);

            if (Constants.DEBUG)
                Log.d(TAG, "Storing new shared pref seek val: " + currentSeekVal);
            editor.putInt("anim_dwell_key", currentSeekVal);
            editor.putInt("anim_duration_key", currentDuration);
            editor.commit();

            // if playing, need to make changes right away
            if (playing) {
                // A running animation restarts at once, from the reset frame state, with the new
                // period.
                animationTask.cancel();
                animationTask = null;
                animationTimer.purge();
                currentLayer = numLayers - 1;
                needsPause = true;
                incrementing = true;

                animationTask = new AnimationTimerTask();
                if (DEBUG) Log.d(TAG, "scheduling new TimerTask...");
                animationTimer.schedule(animationTask, 0, currentDuration);
            }

            rateChanged = false;
            modeChanged = false;
        }
    }

    @Override
    public void onDialogAnimCanceled(AnimationDialog dialog) {
        // if mode was changed, reset to before it was entered...
        if (modeChanged) {
            // The radio buttons change rock immediately, so cancelling the dialog flips it back
            // when they changed it.
            if (rock) {
                rock = false;
            } else {
                rock = true;
            }
        }
    }

    /**
     * Called from the dialogs' radio buttons. The mode buttons change rock at once and set
     * modeChanged for onDialogAnimSelected. The time zone buttons only set timeZoneSwitch, which
     * onDialogTimeSelected applies. Picking the choice already in force clears the flag.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.anim_loop:
                if (checked) {
                    if (rock) {
                        if (Constants.DEBUG) Log.d(TAG, "Switched to loop...");
                        rock = false;
                        // need mode and speed refresh on exit
                        modeChanged = true;
                    } else {
                        modeChanged = false;
                    }
                }
                break;
            case R.id.anim_rock:
                if (checked) {
                    if (!rock) {
                        if (Constants.DEBUG) Log.d(TAG, "Switched to rock...");
                        rock = true;
                        // need mode and speed refresh on exit
                        modeChanged = true;
                    } else {
                        modeChanged = false;
                    }
                }
                break;
            case R.id.tz_loc:
                if (checked) {
                    if (DEBUG) Log.d(TAG, "Radio button toggled to Local time...");
                    if (!currentTimeZone.equals("TIME_LOCAL")) {
                        timeZoneSwitch = true;
                    } else {
                        timeZoneSwitch = false;
                    }
                }
                break;
            case R.id.tz_utc:
                if (checked) {
                    if (DEBUG) Log.d(TAG, "Radio button toggled to UTC time...");
                    if (!currentTimeZone.equals("TIME_UTC")) {
                        timeZoneSwitch = true;
                    } else {
                        timeZoneSwitch = false;
                    }
                }
                break;
        }
    }

    @Override
    public void onDialogTimeSelected(DialogFragment dialog) {
        // User has made a choice for interval and/or time zone preference...

        // Get the time duration selection
        TimeDialog t = (TimeDialog) dialog;
        // listChoice 0, 1 and 2 give intervals of 1, 2 and 4. Any other value leaves timeInterval
        // as it was.
        listChoice = t.getCurrentSelection();

        if (DEBUG) Log.d(TAG, "Callback from time selection dialog, choice index: " + listChoice);
        if (DEBUG) Log.d(TAG, "...and Time Zone of: " + currentTimeZone);

        boolean forceRefresh = false;  // refresh needed if any selection changes

        // only make changes if selection is different from the displayed interval
        if (listChoice == 0) {
            if (timeInterval != 1) {
                timeInterval = 1;
                forceRefresh = true;
            }
        }
        if (listChoice == 1) {
            if (timeInterval != 2) {
                timeInterval = 2;
                forceRefresh = true;
            }
        }
        if (listChoice == 2) {
            if (timeInterval != 4) {
                timeInterval = 4;
                forceRefresh = true;
            }
        }

        // refresh map images
        if (forceRefresh) {
            // Save current interval selection
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("time_interval_key", listChoice);
            editor.commit();

            // Force new images to be fetched at new time interval
            for ( TileOverlay tile : mTileOverlay) {
                // Tile URLs read timeInterval when a tile is fetched, so clearing the caches makes
                // every layer refetch its new time.
                tile.clearTileCache();
            }
        }

        // User has made a choice to change time zone for displayed time
        if (timeZoneSwitch) {
            // timeZoneSwitch is set only when the chosen zone differs from currentTimeZone, so
            // toggling here lands on the chosen zone.
            if (!currentTimeZone.equals("TIME_LOCAL")) {
                // Then switch it...
                currentTimeZone = "TIME_LOCAL";
                // Set the shared preference so that UI configures with current value on restart
                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString("time_zone_key", "TIME_LOCAL");
                editor.putInt("time_interval_key", listChoice);
                editor.commit();

            } else {
                // Other way
                currentTimeZone = "TIME_UTC";
                // Set the shared preference so that UI configures with current value on restart
                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("time_zone_key", "TIME_UTC");
                editor.putInt("time_interval_key", listChoice);
                editor.commit();
            }
            timeZoneSwitch = false;
            // Refresh the displayed times
            forceRefresh = true;
        }

        // Now, update the time list if there's anything to do (i.e. something changed)
        if (forceRefresh) {
            updateTimeList();  // use new timeZone and repopulate display array
            // The interval can change how many times are listed: one layer each, from the reset frame
            if (numLayers != selectionTimesDisplay.size()) {
                numLayers = selectionTimesDisplay.size();
                currentLayer = numLayers - 1;
                needsPause = true;
                incrementing = true;
                remakeLayers();
            }
        } else {
            if (DEBUG) Log.d(TAG, "Nothing to do, same as previous selection...");
        }
    }

    /**
     * Updates image selector spinner
     */
    private void updateTimeList() {
        // Refills both lists in place so the adapter, which holds selectionTimesDisplay, sees the
        // change. Parsing relies on the UTC zone that onStart set on sdfServer. Entry i is taken
        // from position timeInterval * i, and only while that position is inside last24HourTimes.
        selectionTimes.clear();
        selectionTimesDisplay.clear();

        // Pick times at the current interval
        for (int i = 0; i < MAX_LAYERS; i++) {

            // prevent out of bounds exception for longer time intervals
            if (timeInterval * i < last24HourTimes.size()) {
                String serverTime = last24HourTimes.get(timeInterval * i);
                selectionTimes.add(serverTime);
            }
        }
        Date dispTime = null;
        for (String serverTime : selectionTimes) {
            try {
                // Parse the supplied date
                dispTime = sdfServer.parse(serverTime);
                // And finally for display in the selection list
                String timeToDisplay;
                // Get config that specifies which timezone formatter to use
                if (currentTimeZone.equals("TIME_UTC")) {
                    timeToDisplay = sdfDisplayUTC.format(dispTime);
                } else {
                    timeToDisplay = sdfDisplayLoc.format(dispTime);
                }
                if (DEBUG) Log.d(TAG, "time for display: " + timeToDisplay);
                selectionTimesDisplay.add(timeToDisplay);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the tile layer of the time selected in the spinner.
     */
    private class TimesOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        // To reflect selection of time spinner once animation is stopped
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // While playing, the animation task moves the spinner itself, so selection callbacks
            // are ignored here.
            if (playing == false) {

                // currentTime starts as the form of list position 0 in onStart. The spinner's
                // first callback, at position 0, therefore returns early without touching the
                // overlays.
                String oneTime = selectionTimes.get(pos);
                oneTime = "_" + oneTime.replace('.', '_');
                // Don't set off layer change if we're selecting exact same time
                if (oneTime.equals(currentTime)) return;
                currentTime = oneTime;

                // First check that the tile overlays have been created
                if (mTileOverlay.size() == 0) return;

                // Clear cache of time-specific tiles
                for ( TileOverlay tile : mTileOverlay) {
                    tile.clearTileCache();
                }
                // Refresh layers...
                for (int i = 0; i < mTileOverlay.size(); i++) {
                    mTileOverlay.get(i).setVisible(false);
                }
                // Set proper current layer visible
                int targetLayer = Math.abs(pos - (numLayers - 1));
                // Spinner position p maps to overlay position numLayers - 1 - p. With six layers,
                // spinner position 0 (list position 0 of the times) is overlay 5.
                mTileOverlay.get(targetLayer).setVisible(true);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Called with a newly fetched list of times; a null list is ignored. Only position 0 is
     * compared, and if it matches the current first time nothing changes.
     */
    public void refreshImageTimes(List<String> times) {
        if (DEBUG) Log.d(TAG, "Callback from async task to get new image time list...");

        if (times != null) {
            // If we have a new product image, our local reflection of last images will have changed
            String tNew = times.get(0);
            String tFirst = last24HourTimes.get(0);
            String tLst = last24HourTimes.get(last24HourTimes.size() - 1);
            if (DEBUG) Log.d(TAG, "tNew: " + tNew + ", tFirst: " + tFirst + ", tLst: " + tLst);

            // update if new first time does not match current list first time
            if (!tNew.equals(tFirst)) {
                // Overwrite the old times with new last 24 hour image times
                last24HourTimes = times;
                selectionTimes.clear();
                selectionTimesDisplay.clear();

                // limit to the maximum number of timelapse layers
                for (int i = 0; i < NUM_IMAGES && i * timeInterval + 1 <= last24HourTimes.size(); i++) {
                    String serverTime = last24HourTimes.get(i * timeInterval);
                    // Populate arrays accordingly
                    selectionTimes.add(serverTime);
                    Date dispTime = null;

                    try {
                        // Parse the supplied date
                        dispTime = sdfServer.parse(serverTime);

                        // And finally for display in the selection list
                        String timeToDisplay;
                        // Get config that specifies which timezone formatter to use
                        if (currentTimeZone.equals("TIME_UTC")) {
                            timeToDisplay = sdfDisplayUTC.format(dispTime);
                        } else {
                            timeToDisplay = sdfDisplayLoc.format(dispTime);
                        }
                        if (DEBUG) Log.d(TAG, "time for display: " + timeToDisplay);

                        selectionTimesDisplay.add(timeToDisplay);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                adapter.notifyDataSetChanged();

                // Number of layers follows the number of displayed times
                numLayers = selectionTimesDisplay.size();
                currentLayer = numLayers - 1;
                needsPause = true;
                incrementing = true;

                // one overlay per layer, made again if their number changed
                remakeLayers();

                // the time at the spinner's position, which the list change leaves as it was
                currentTime = "_" + selectionTimes.get(spinner.getSelectedItemPosition()).replace('.', '_');

                // Clear cache of whatever was there before
                for ( TileOverlay t : mTileOverlay) {
                    // The overlays keep their list positions, and clearing their caches makes them
                    // refetch with the new times.
                    t.clearTileCache();
                }
            }

        }
    }

    /**
     * Advances the animation by one frame per timer tick. A TimerTask can be scheduled only once,
     * so each start or restart creates a new instance instead of reusing a cancelled one.
     */
    private class AnimationTimerTask extends TimerTask {

        @Override
        public void run() {
            // Timer runs in background; the map work happens on the UI thread through the handler
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (DEBUG)
                        Log.d(TAG, "ANIMATE, layer: " + currentLayer + ", current duration: " + currentDuration + ", num layers: " + numLayers);
                    /*
                     * Increment as needed whether rock or loop; modifies value of layer
                     */
                    if (!rock) {
                        // Loop mode counts positions up and wraps to 0. On reaching numLayers it
                        // first stays on the last position for one extra tick, then wraps. With
                        // six layers and the reset value 5, the frames run 5, 0, 1, 2, 3, 4, 5, 5,
                        // 0, and so on, so the newest image is held for two ticks.
                        currentLayer++;
                        if (currentLayer == numLayers) {
                            if (needsPause) {
                                needsPause = false;
                                currentLayer--;
                            } else {
                                needsPause = true;
                                currentLayer = 0;
                            }
                        }
                    } else {
                        // Rock mode runs up to the last position and back down to 0, and
                        // needsPause adds extra ticks at each end. With six layers and the reset
                        // values, the frames run 5, 5, 4, 3, 2, 1, 1, 0, 1, 2, 3, 4, 5, 5, 5, 4,
                        // and so on. At the low end the extra tick is spent on position 1 before 0
                        // is shown.
                        if (incrementing) {
                            currentLayer++;
                            if (currentLayer == numLayers) {
                                if (needsPause) {
                                    needsPause = false;
                                } else {
                                    needsPause = true;
                                    incrementing = false;
                                }
                                currentLayer--;
                            }
                        } else {
                            currentLayer--;
                            if (currentLayer == 0) {
                                if (needsPause) {
                                    needsPause = false;
                                    currentLayer++;
                                } else {
                                    needsPause = true;
                                    incrementing = true;
                                }
                            }
                        }
                    }

                    /*
                     * Hide all layers, then show layer
                    */
                    for (int i = 0; i < mTileOverlay.size(); i++) {
                        mTileOverlay.get(i).setVisible(false);
                    }
                    // Overlay positions run from the highest time index to index 0, so position
                    // numLayers - 1 shows time index 0, the one listed first in the spinner.
                    mTileOverlay.get(currentLayer).setVisible(true);

                    // Spinner index of the current layer's time
                    int cl = Math.abs(currentLayer - (numLayers - 1));
                    // Update time display
                    spinner.setSelection(cl);
                }
            });
        }

    }

    public void goToCategory(View v) {
        if (DEBUG) Log.d(TAG, "goToCategory...");
        // Show categories to give user a choice
        Intent intent = new Intent(this, CategoriesActivity.class);
        intent.putParcelableArrayListExtra(ALL_PRODUCTS, allProducts);
        // Locate current category in allProducts list, and send along with intent
        int index = 0;
        // If no category name matches, index ends equal to allProducts.size().
        for (Category category : allProducts) {
            if (category.getName().equals(currentCategory.getName())) {
                break;
            } else {
                index++;
            }
        }
        if (DEBUG) Log.d(TAG, "Category index: " + index);
        intent.putExtra(CURRENT_CATEGORY_INDEX, index);
        startActivity(intent);

    }

    public void goToProduct(View v) {
        if (DEBUG) Log.d(TAG, "goToProduct...");
        // Go to the products of the current category to make a choice
        Intent intent = new Intent(this, ProductsActivity.class);
        intent.putExtra(CAT_PRODUCTS, currentCategory.getProducts());
        intent.putExtra("CURRENT_CATEGORY", currentCategory);
        if (DEBUG) Log.d(TAG, "Cur Cat Name: " + currentCategory.getName());
        if (DEBUG) Log.d(TAG, "Cur Prd Name: " + currentProduct.getName());

        // Locate current product in the category's product list
        ArrayList<Product> products = currentCategory.getProducts();
        int index = 0;
        // If no product name matches, index ends equal to the number of products.
        for (Product product : products) {
            if (product.getName().equals(currentProduct.getName())) {
                break;
            } else {
                index++;
            }
        }

        if (DEBUG) Log.d(TAG, "Product index: " + index);
        intent.putExtra(CURRENT_PRODUCT_INDEX, index);
        startActivity(intent);
    }

    @Override
    public void onDialogInfoSelected(DialogFragment dialog) {
        // empty method required by InfoDialog interface...
    }


    // Location should be retrieved in background by previous listener
    @Override
    public boolean onMyLocationButtonClick() {

        // Latitude 0 counts as N and longitude 0 as W. Returning true keeps the map from
        // recentering on its own. With no location, false lets the map handle the click.
        if (mLocation != null) {
            // Show the location in degrees, minutes and seconds with hemisphere
            double latitude = mLocation.getLatitude();
            double longitude = mLocation.getLongitude();
            String latHemisphere = latitude >= 0.0 ? " N" : " S";
            String lonHemisphere = longitude <= 0.0 ? " W" : " E";
            String latText = Location.convert(latitude, Location.FORMAT_SECONDS) + latHemisphere;
            String lonText = Location.convert(longitude, Location.FORMAT_SECONDS) + lonHemisphere;
            Toast.makeText(this, "Location: " + latText + ", " + lonText, Toast.LENGTH_LONG).show();
            goToCurrentLocation(mLocation);
            return true;

        } else {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle("Error: Location Services disabled");
            alertBuilder.setMessage(
                    "Please check your settings and enable location services " +
                            "for this feature. Then restart ISEE.");
            alertBuilder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = alertBuilder.create();
            alert.show();
            return false;
        }
    }
}
