/*
 * Runs the app's main screen: a map with a radar overlay, regional weather markers, bookmarks and
 * a header of today's readings, plus ads, consent, speech and push registration. onCreate prepares
 * the database, views, the repeating radar tick and consent, then asks for the map. Once the map
 * is ready, configure_map fixes the radar bounds and download_data fetches weather JSON and radar
 * frames on a worker thread. update_header and update_weather_info then redraw from
 * sims.jsonWeather. Settings are strings in myDB.param compared with sims.variable.yes and no.
 * Toggle handlers save a setting, then call doRefresh.
 */
package com.norlabex.sgsweather;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives the TextToSpeech init callback through onInit, so speech controls appear only once
 * the engine reports ready.
 */
public class HomeActivity extends FragmentActivity implements TextToSpeech.OnInitListener {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Id of the newest download run, written only by download_data. Each worker copies it and
     * returns at its next check once a newer run has replaced it, so a second refresh abandons the
     * first instead of racing it over the same overlays and counters.
     */
    static int taskSession;
    /**
     * Preference keys under which storeRegistrationId saves the push token and the versionCode it
     * was saved with; getRegistrationId reads both back.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String EXTRA_MESSAGE = "message";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    Context context = this;
    AdView adView = null;
    /**
     * Progress counters for download_data: task is the step total (set to 10) and finishedTask the
     * completed steps; updateProgressBar turns their ratio into a percentage. Both the worker
     * thread and UI runnables write finishedTask.
     */
    int task = 0, finishedTask = 0;
    /**
     * Shared helper holding the fetched weather JSON, network and bitmap utilities, and the
     * constants under its variable field.
     */
    private Norlabex sims = Norlabex.getInstance(this);
    private MyDatabase myDB;
    private GoogleMap mMap;
    private TextToSpeech tts;
    private String SENDER_ID = "YOUR_SENDER_ID";
    private AtomicInteger msgId = new AtomicInteger();
    private SharedPreferences prefs;
    /**
     * Radar row in use. Index 0 is the current frame's image URL, 8 the date strip, 9 a format
     * taking a frame number, and 3 to 6 the coverage corners parsed as lat1, lng1, lat2, lng2.
     */
    private String[] radar_info;
    /**
     * Set once by configure_map from radar_big and reused for every overlay, including frames of
     * the forecast or previous-movement rows.
     */
    private LatLngBounds radarBounds;
    private boolean vip_ads = false;
    /**
     * Radar frames in display order, one shown at a time by update_radar. Overlays are added and
     * removed only on the UI thread, and each download clears the list before refilling it.
     */
    private List<GroundOverlay> animateRadarLayer = new ArrayList<GroundOverlay>();
    private Handler updateRadarHandler = new Handler();
    private Runnable updateRadarRunnable;
    /**
     * Index of the frame last shown; -1 means none yet. update_radar lets it run past the last
     * index during the end-of-loop hold.
     */
    private int curRadar = -1;
    /**
     * False when the user paused the animation or picked a frame from the pager; update_radar then
     * only keeps curRadar's frame visible.
     */
    private boolean playRadar = true;
    private TileOverlay tileOverlay;
    /**
     * Pager buttons page1 to page6 in index order, so pagerList.get(i) is the button for frame i.
     */
    private List<RadioButton> pagerList = new ArrayList<RadioButton>();
    private double mylat = 0.0, mylng = 0.0;
    /**
     * View id of the selected weather-info button, or 0 when none; update_weather_info switches on
     * it to choose which markers to draw.
     */
    private int selectedWeatherInfo = 0;
    private List<Marker> weatherMarkerList = new ArrayList<Marker>();
    private List<Marker> bookmarkList = new ArrayList<Marker>();
    /**
     * downloading is true while the download worker runs. update_radar does nothing then, so the
     * tick doesn't step through a frame list that is being rebuilt.
     */
    private boolean downloading = false, show_fullscreen_ads = false;
    /**
     * Station table parsed in onCreate from sims.variable.param_station_json;
     * update_weather_regional looks up each station key in it. It stays null if parsing fails.
     */
    private JSONObject station_list;
    /**
     * Marker whose info window is open, kept so a second tap on it closes the window.
     */
    private Marker selectedMarker;
    /**
     * lastDownloadDate is the earliest moment download_data may start again, five seconds after
     * the last start. The radar toggles set it to null to force a run.
     */
    private Date lastAdsDate, lastDownloadDate;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ConsentInformation consentInformation;

    /**
     * Builds the screen. myDB is loaded before anything reads myDB.param: the radar runnable, the
     * setting checks and load_ads. The map is requested last so that configure_map and
     * download_data find the database and station list ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Pads the root view by the system bar insets so the map and header are not drawn under
        // the status and navigation bars. Returning the insets unchanged lets child views see them
        // too.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootView), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "app open");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);


        // Fetches the helper again in case the field initializer, which ran before onCreate, gave
        // null.
        if (sims == null) sims = Norlabex.getInstance(this);

        // The database's param map serves as the in-memory cache of settings for this whole class.
        // It is handed to the helper too, so the helper's calls use the same instance.
        myDB = MyDatabase.getInstance(this);
        myDB.init_db();
        this.sims.myDB = myDB;

        //untuk receive notification
        registerInBackground();

        try {
            station_list = new JSONObject(this.sims.variable.param_station_json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //update radar dengan interval2
        updateRadarRunnable = new Runnable() {
            @Override
            public void run() {
                update_radar();
                // The delay is read from the radar speed setting on every tick, so a changed speed
                // applies from the next frame without restarting the loop.
                updateRadarHandler.postDelayed(this, sims.parseInt(myDB.param.get(sims.variable.param_radar_speed)));
            }
        };
        // Starts the tick loop. It keeps reposting itself until onDestroy removes the callback.
        updateRadarHandler.postDelayed(updateRadarRunnable, sims.parseInt(myDB.param.get(sims.variable.param_radar_speed)));

        //masukkan semua radio radar ke list
        pagerList.add((RadioButton) findViewById(R.id.page1));
        pagerList.add((RadioButton) findViewById(R.id.page2));
        pagerList.add((RadioButton) findViewById(R.id.page3));
        pagerList.add((RadioButton) findViewById(R.id.page4));
        pagerList.add((RadioButton) findViewById(R.id.page5));
        pagerList.add((RadioButton) findViewById(R.id.page6));

        //paparkan icon2 dan tukar warna
        Bitmap bookmark = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_prevmovement);
        // Each toolbar icon is decoded, given a black drop shadow by sims.addBitmapShadow and set
        // on its button. Later code only tints these buttons with setColorFilter.
        Bitmap shadow = sims.addBitmapShadow(bookmark, bookmark.getHeight(), bookmark.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
        ((ImageButton) findViewById(R.id.prevMovementBtn)).setImageBitmap(shadow);

        bookmark = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_forecast);
        shadow = sims.addBitmapShadow(bookmark, bookmark.getHeight(), bookmark.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
        ((ImageButton) findViewById(R.id.radar10Btn)).setImageBitmap(shadow);

        bookmark = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_cloud_black_48dp);
        shadow = sims.addBitmapShadow(bookmark, bookmark.getHeight(), bookmark.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
        ((ImageButton) findViewById(R.id.threehrsBtn)).setImageBitmap(shadow);

        bookmark = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_cached_black_48dp);
        shadow = sims.addBitmapShadow(bookmark, bookmark.getHeight(), bookmark.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
        ((ImageButton) findViewById(R.id.refreshBtn)).setImageBitmap(shadow);

        bookmark = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_fullscreen_black_48dp);
        shadow = sims.addBitmapShadow(bookmark, bookmark.getHeight(), bookmark.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
        ((ImageButton) findViewById(R.id.fullscreenBtn)).setImageBitmap(shadow);

        bookmark = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_place_black_48dp);
        shadow = sims.addBitmapShadow(bookmark, bookmark.getHeight(), bookmark.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
        ((ImageButton) findViewById(R.id.landmarksBtn)).setImageBitmap(shadow);

        bookmark = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_today_black_48dp);
        shadow = sims.addBitmapShadow(bookmark, bookmark.getHeight(), bookmark.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
        ((ImageButton) findViewById(R.id.forecastBtn)).setImageBitmap(shadow);

        bookmark = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_assignment_black_48dp);
        shadow = sims.addBitmapShadow(bookmark, bookmark.getHeight(), bookmark.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
        ((ImageButton) findViewById(R.id.reportBtn)).setImageBitmap(shadow);

        bookmark = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_photo);
        shadow = sims.addBitmapShadow(bookmark, bookmark.getHeight(), bookmark.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
        ((ImageButton) findViewById(R.id.galleryBtn)).setImageBitmap(shadow);

        bookmark = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_settings_black_48dp);
        shadow = sims.addBitmapShadow(bookmark, bookmark.getHeight(), bookmark.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
        ((ImageButton) findViewById(R.id.settingBtn)).setImageBitmap(shadow);

        bookmark = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_videocam_black_48dp);
        shadow = sims.addBitmapShadow(bookmark, bookmark.getHeight(), bookmark.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
        ((ImageButton) findViewById(R.id.animateBtn)).setImageBitmap(shadow);

        bookmark = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_settings_overscan_black_48dp);
        shadow = sims.addBitmapShadow(bookmark, bookmark.getHeight(), bookmark.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
        ((ImageButton) findViewById(R.id.fitBtn)).setImageBitmap(shadow);

        bookmark = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_navigation_black_48dp);
        shadow = sims.addBitmapShadow(bookmark, bookmark.getHeight(), bookmark.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
        ((ImageButton) findViewById(R.id.gpsBtn)).setImageBitmap(shadow);

        ((ImageButton) findViewById(R.id.pagerPlay)).setColorFilter(Color.parseColor(sims.variable.color_darkred));

        // Restores toggles from saved settings. Fullscreen hides the header, and the animation,
        // forecast and previous-movement buttons are tinted dark green when on. With animation off
        // the pager row is hidden, since download_data then loads a single frame.
        if (myDB.param.get(sims.variable.param_fullscreen).equals(sims.variable.yes)) {
            fullscreen((ImageButton) findViewById(R.id.fullscreenBtn));
        }
        if (myDB.param.get(sims.variable.param_animation_radar).equals(sims.variable.yes)) {
            ((ImageButton) findViewById(R.id.animateBtn)).setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
        } else {
            findViewById(R.id.pagerLayout).setVisibility(LinearLayout.GONE);
        }
        if (myDB.param.get(sims.variable.param_forecast_radar).equals(sims.variable.yes)) {
            ((ImageButton) findViewById(R.id.radar10Btn)).setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
        }
        if (myDB.param.get(sims.variable.param_prevmovement_radar).equals(sims.variable.yes)) {
            ((ImageButton) findViewById(R.id.prevMovementBtn)).setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
        }

        // Both speech buttons start hidden; onInit shows playBtn once the engine and language are
        // ready.
        findViewById(R.id.stopBtn).setVisibility(LinearLayout.GONE);
        findViewById(R.id.playBtn).setVisibility(LinearLayout.GONE);

        //check TTS
        tts = new TextToSpeech(this, this);
        // The language is set again in onInit, where its result is checked; this call may run
        // before the engine has finished initialising.
        tts.setLanguage(Locale.US);

        // The companion button shows only when isSgAirInstalled finds the package, so sgair has
        // something to launch.
        if (isSgAirInstalled()) {
            findViewById(R.id.sgairBtn).setVisibility(ImageButton.VISIBLE);
        }

        // Sets vip_ads before any ad is requested, so load_ads can skip the banner during an
        // unexpired ad-free period.
        check_vip();

        // Consent flow: refresh the consent state, show the form if one is required, and only then
        // request ads if consent allows it. An update failure is only logged.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this, (FormError formError) -> {
                            if (formError != null) Log.w("consent info", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                            if (consentInformation.canRequestAds()) load_ads();
                        }
                ),
                formError ->  Log.w("consentInformation", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()))
        );
        // Covers consent given in an earlier session, which canRequestAds reports before the
        // update returns. load_ads drops any existing banner first, so a second call from the form
        // callback replaces the banner rather than adding another.
        if (consentInformation.canRequestAds()) load_ads();
        // The map loads asynchronously; configure_map, download_data and update_bookmark wait for
        // onMapReady.
        setUpMapIfNeeded();


        // When launched with the upload-photo action, all extras are forwarded to the photo screen
        // so it receives the payload that came with this intent.
        if (getIntent().hasExtra(sims.variable.param_action)) {
            if (getIntent().getStringExtra(sims.variable.param_action).equalsIgnoreCase(sims.variable.value_upload_photo)) {
                Intent i = new Intent(this, CrowdsourcePhotoActivity.class);
                i.putExtras(getIntent().getExtras());
                startActivity(i);
            }
        }
    }

    /**
     * Prepares a ready map: custom info windows, camera restore and saving, the radar coverage
     * outline, location and marker listeners, and the offline tile layer. It must run before
     * download_data, because the radar overlays are positioned with the radarBounds set here.
     */
    private void configure_map() {
        if (mMap != null) {

            // getInfoWindow returns null so the map keeps its default frame, and only the inside
            // comes from getInfoContents: a bold grey title bar above the grey snippet.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                // don't manipulate the way marker is drawn
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                // styling elements drawn within the marker's info window
                @Override
                public View getInfoContents(Marker marker) {
                    Context context = getApplicationContext();

                    LinearLayout info = new LinearLayout(context);
                    info.setOrientation(LinearLayout.VERTICAL);

                    TextView title = new TextView(context);
                    title.setTextColor(Color.BLACK);
                    title.setGravity(Gravity.CENTER);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setText(marker.getTitle());
                    title.setBackgroundColor(Color.LTGRAY);
                    title.setPadding(8,8,8,8);

                    TextView snippet = new TextView(context);
                    snippet.setTextColor(Color.GRAY);
                    snippet.setText(marker.getSnippet());
                    snippet.setPadding(8,8,8,8);

                    info.addView(title);
                    info.addView(snippet);

                    return info;
                }
            });

            // Asks for coarse location if it is missing. The result isn't awaited here; show_gps
            // checks the permission again before turning the location layer on.
            if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }

            // The location layer starts off and show_gps toggles it. Rotation is disabled, which
            // keeps north up to match the radar image.
            mMap.setMyLocationEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            // When the saved zoom setting equals sims.variable.no, the default centre and zoom
            // from sims.variable are used. Otherwise the camera returns to the latitude, longitude
            // and zoom that the idle listener saved.
            if (myDB.param.get(sims.variable.param_map_zoom).equals(sims.variable.no)) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(sims.variable.map_lat, sims.variable.map_lng), sims.variable.map_zoom));
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(myDB.param.get(sims.variable.param_map_lat)), Double.parseDouble(myDB.param.get(sims.variable.param_map_lng))), Float.parseFloat(myDB.param.get(sims.variable.param_map_zoom))));
            }

            // Bounds come from radar_big even when another row is chosen later. The southwest
            // corner is (lat2, lng1) and the northeast is (lat1, lng2). lat1 must therefore be the
            // northern edge and lng2 the eastern edge, or LatLngBounds rejects the pair.
            radar_info = sims.variable.radar_big;
            double update_lat1 = Double.parseDouble(radar_info[3]), update_lng1 = Double.parseDouble(radar_info[4]), update_lat2 = Double.parseDouble(radar_info[5]), update_lng2 = Double.parseDouble(radar_info[6]);
            if (radarBounds == null) {
                radarBounds = new LatLngBounds(
                        new LatLng(update_lat2, update_lng1),
                        new LatLng(update_lat1, update_lng2)
                );
            }
            // draw the radar coverage boundary
            mMap.addPolyline(new PolylineOptions().add(
                            new LatLng(update_lat1, update_lng1),
                            new LatLng(update_lat2, update_lng1),
                            new LatLng(update_lat2, update_lng2),
                            new LatLng(update_lat1, update_lng2),
                            new LatLng(update_lat1, update_lng1)
                    )
                            .width(2)
                            .color(Color.BLACK)
                            .geodesic(true)
            );

            // Saves the camera target and zoom each time the map stops moving; the restore branch
            // above uses them on the next launch.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    CameraPosition cp = mMap.getCameraPosition();
                    myDB.update_param(sims.variable.param_map_lat, String.valueOf(cp.target.latitude));
                    myDB.update_param(sims.variable.param_map_lng, String.valueOf(cp.target.longitude));
                    myDB.update_param(sims.variable.param_map_zoom, String.valueOf(cp.zoom));
                }
            });

            // Follows the user: each location fix is stored in mylat and mylng, and the camera
            // moves there at the current zoom.
            mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    mylat = location.getLatitude();
                    mylng = location.getLongitude();
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mylat, mylng), mMap.getCameraPosition().zoom));
                }
            });

            // Tapping a marker opens its info window and closes any other. Tapping the same marker
            // again closes it and clears selectedMarker. Returning true consumes the click, so the
            // map neither centres on the marker nor opens the window itself.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (selectedMarker != null) {
                        selectedMarker.hideInfoWindow();
                        if (selectedMarker.equals(marker)) {
                            selectedMarker = null;
                            return true;
                        }
                    }

                    marker.showInfoWindow();
                    selectedMarker = marker;
                    return true;
                }
            });

            // Applies the offline tile setting now that the map exists; doRefresh calls it again
            // after settings change.
            show_offline_map();
        }
    }

    /**
     * Sets vip_ads when the stored server JSON has ads_exp and that expiry has not passed. "
     * 23:59:59" is appended so the whole final day counts, and compareTo >= 0 means the expiry is
     * now or later. The flag is only ever set to true here, never cleared.
     */
    private void check_vip() {
        ContentValues info = myDB.get_info();
        if (info.size() > 0) {
            if (!info.getAsString("json").isEmpty()) {
                try {
                    JSONObject setting = new JSONObject(info.getAsString("json"));
                    if (setting.has("ads_exp")) {
                        Date date1, date2;
                        String newstring = setting.getString("ads_exp") + " 23:59:59";
                        date1 = sims.stringToDate(newstring, sims.variable.datetime_format);
                        date2 = new Date();

                        if (date1.compareTo(date2) >= 0) {
                            vip_ads = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds or removes the offline tile layer to match the setting. A missing setting is first
     * stored as no in the cache, so the check has a value. zIndex -1 puts the tiles beneath
     * overlays with a higher z-index. A non-null tileOverlay marks the layer as shown, which
     * prevents adding it twice.
     */
    private void show_offline_map() {
        if (mMap != null) {

            if (myDB.param.get(sims.variable.param_offline_map) == null) {
                myDB.param.put(sims.variable.param_offline_map, sims.variable.no);
            }

            //Display the offline map
            if (myDB.param.get(sims.variable.param_offline_map) != null && myDB.param.get(sims.variable.param_offline_map).equals(sims.variable.yes)) {
                if (tileOverlay == null) {
                    TileProvider tileProvider = new OfflineTileProvider(getResources().getAssets());
                    tileOverlay = mMap.addTileOverlay(new TileOverlayOptions().zIndex(-1).tileProvider(tileProvider));
                }
            } else { //hide the offline map
                if (tileOverlay != null) {
                    tileOverlay.remove();
                    tileOverlay = null;
                }
            }
        }
    }

    /**
     * Rebuilds the banner. It re-reads the ad-free status; if the period is active, it disables
     * any existing banner and stops. Otherwise it destroys the old banner, registers the test
     * device list and loads a new adaptive banner for the current width. The view joins
     * adsContainer only after an ad has loaded, so an empty slot takes no space.
     */
    private void load_ads() {
        Log.d("ads", "load ads");
        check_vip();
        if (vip_ads) {
            if (adView != null) {
                adView.setEnabled(false);
            }
            return;
        }
        dropBanner();

        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("18E07C60F7B421F5143D4428109A6971");
        testDeviceIds.add("A8CB97152B0866125E1BD67A65A3B479");
        testDeviceIds.add("B67FFAE8F5D21330E05D135938398BBF");
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        adView = new AdView(HomeActivity.this);
        adView.setAdSize(getFullWidthAdaptiveSize());
        adView.setAdUnitId(sims.variable.ads_banner);

        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLoaded() {
                // Removing first makes the add repeatable: a view that already has a parent cannot
                // be added again, and onAdLoaded fires again each time the banner refreshes.
                LinearLayout layout = findViewById(R.id.adsContainer);
                layout.removeView(adView);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                layout.addView(adView, params);
            }
        });
    }

    /**
     * Converts the screen width from pixels to density-independent pixels for the adaptive banner;
     * for example, 1080 px at density 2.75 gives 392 dp after truncation.
     */
    private AdSize getFullWidthAdaptiveSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    //function untuk download data
    private void download_data() {
        // Registers for push again when no registration id is stored, the app version has changed,
        // or the database token is empty.
        String regid = getRegistrationId(context);
        ContentValues info = myDB.get_info();
        if (regid == null || regid.isEmpty() || info.getAsString("token").equalsIgnoreCase("")) {
            registerInBackground();
        }

        // Throttle: a call less than five seconds after the previous start returns at once.
        // compareTo below 1 means now is at or before lastDownloadDate, which is set to the start
        // time plus 5000 ms.
        Date today = new Date();
        if (lastDownloadDate != null && today.compareTo(lastDownloadDate) < 1) return;

        //taskSession digunakan untuk kill apa2 task yang masih berjalan dgn old session bila user tekan button refresh.
        //ini sebab bila user tekan butang refresh dua kali, task yang pertama belum pon habis lagi.
        today.setTime(today.getTime() + 5000);
        lastDownloadDate = today;

        // Fresh run id for this download; workers of older runs see it change and stop.
        taskSession = sims.get_random_number_from(10000, 99999);
        // The worker counts up to nine steps itself: the weather data, the date strip, five
        // animation frames, the current frame and the settings. The closing runnables set
        // finishedTask to task, so the bar reaches 100 and then hides.
        task = 10;
        finishedTask = 0;

        // Resets the bar to the normal drawable at 1 of 100; a failure later swaps in the red
        // drawable.
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progressbar));
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(1);
        progressBar.setMax(100);

        //mula berjalan
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Set on the worker; update_radar checks it on each tick.
                downloading = true;

                //before start download data, need to remove current animate layer.
                if (animateRadarLayer.size() > 0) {
                    // Overlays can only be removed on the UI thread, so removal is posted.
                    // runOnUiThread queues in order, so this runs before the runnables that add
                    // the new frames.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            for (int i = 0; i < animateRadarLayer.size(); i++) {
                                animateRadarLayer.get(i).remove();
                            }
                            animateRadarLayer.clear();
                        }
                    });
                }

                // Snapshot compared after every network call. Once another run has started, this
                // worker returns without changing shared state further.
                final int localTask = taskSession;

                //0. weather data
                sims.jsonWeather = sims.jsonFromUrl(sims.variable.weather_data);
                if (localTask != taskSession) return;
                finishedTask++;

                // On failure the last saved weather JSON is restored, so the header still shows
                // previous data. If no copy is saved, or it won't parse, only a retry warning
                // appears. Radar frames are not fetched in this branch.
                if (sims.jsonWeather == null) {
                    // Every path of this branch ends the run, so the radar may move again.
                    downloading = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progressbar_red));
                        }
                    });
                    //failed
                    if (myDB.param.get(sims.variable.param_weather_json) != null && !myDB.param.get(sims.variable.param_weather_json).isEmpty()) {
                        try {
                            sims.jsonWeather = new JSONObject(myDB.param.get(sims.variable.param_weather_json));
                            update_header();
                            sims.warning("Failed to connect server, displaying previous data.");
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            //display message
                            sims.warning("Failed to connect server, please retry..");
                            return;
                        }
                    } else {
                        //display message
                        sims.warning("Failed to connect server, please retry.");
                        return;
                    }
                } else {
                    // Saves the good payload for the fallback above. update_header posts its work
                    // to the UI thread, so calling it from this worker is allowed.
                    myDB.update_param(sims.variable.param_weather_json, sims.jsonWeather.toString());
                    update_header();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            finishedTask = task;
                            updateProgressBar();

                            if (sims.jsonWeather.has("adr_v")) {
                                try {
                                    String latest_version = sims.jsonWeather.getString("adr_v");
                                    String packageName = context.getPackageName();
                                    String installed_version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;

                                    // An update is advertised when the server's adr_v is longer
                                    // than the installed versionName or larger as a float. For
                                    // example, "1.10" against "1.9" counts by length, although
                                    // 1.10 < 1.9 as floats. Any lookup or parse failure is caught
                                    // and leaves the button unchanged.
                                    if (latest_version.length() > installed_version.length() || Float.parseFloat(latest_version) > Float.parseFloat(installed_version)) {
                                        Button reviewBtn = findViewById(R.id.reviewBtn);
                                        if (reviewBtn != null) {
                                            reviewBtn.setBackgroundResource(R.drawable.appupgrade);
                                            reviewBtn.setText("Update " + latest_version);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    //1. radar
                    if (localTask != taskSession) return; //start check if got refresh

                    // Chooses the radar row: previous-movement wins over forecast, and radar_big
                    // is the default. The toggle handlers keep at most one of the two on.
                    radar_info = sims.variable.radar_big;
                    if (myDB.param.get(sims.variable.param_prevmovement_radar).equals(sims.variable.yes)) {
                        radar_info = sims.variable.radar_prevmovement;
                    } else if (myDB.param.get(sims.variable.param_forecast_radar).equals(sims.variable.yes)) {
                        radar_info = sims.variable.radar_big_forecast;
                    }

                    // Date strip shown over the map. If it fails to load it is skipped, but its
                    // step still counts toward progress.
                    final Bitmap rad_dt = sims.getBitmapFromURL(radar_info[8]);
                    if (localTask != taskSession) return; //start check if got refresh
                    finishedTask++;
                    if (rad_dt != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ((ImageView) findViewById(R.id.imageRadarDate)).setImageBitmap(rad_dt);
                                updateProgressBar();
                            }
                        });
                    }

                    if (localTask != taskSession) return; //start check if got refresh
                    Bitmap rad = null;
                    if (myDB.param.get(sims.variable.param_animation_radar).equals(sims.variable.yes)) {
                        // Five animation frames are requested with numbers 6 down to 2 in
                        // radar_info[9]'s format. The current frame from radar_info[0] is appended
                        // after them, giving up to six frames for the six pager buttons.
                        for (int i = 6; i >= 2; i--) {
                            rad = sims.getBitmapFromURL(String.format(radar_info[9], i));
                            if (localTask != taskSession) return; //start check if got refresh
                            finishedTask++;
                            final Bitmap animateRadar = rad;
                            if (animateRadar != null) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Each overlay starts hidden and takes the transparency
                                        // setting when it is created, so a changed transparency
                                        // applies from the next download. A frame that failed to
                                        // load is left out of the list.
                                        GroundOverlayOptions radarOverlay = new GroundOverlayOptions()
                                                .image(BitmapDescriptorFactory.fromBitmap(animateRadar))
                                                .transparency(Float.parseFloat(myDB.param.get(sims.variable.param_radar_transparency)))
                                                .positionFromBounds(radarBounds)
                                                .visible(false);
                                        animateRadarLayer.add(mMap.addGroundOverlay(radarOverlay));
                                        //progress
                                        updateProgressBar();
                                    }
                                });
                            }
                        }
                    }

                    if (localTask != taskSession) return; //start check if got refresh
                    //radar now
                    Log.d("url", "start " + radar_info[0]);
                    // The current frame always ends the list, so with animation off
                    // animateRadarLayer holds just this one and update_radar simply shows it.
                    rad = sims.getBitmapFromURL(radar_info[0]);
                    if (localTask != taskSession) return; //start check if got refresh
                    finishedTask++;
                    final Bitmap lastImage = rad;
                    if (rad != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                GroundOverlayOptions radarOverlay = new GroundOverlayOptions()
                                        .image(BitmapDescriptorFactory.fromBitmap(lastImage))
                                        .transparency(Float.parseFloat(myDB.param.get(sims.variable.param_radar_transparency)))
                                        .positionFromBounds(radarBounds)
                                        .visible(false);
                                animateRadarLayer.add(mMap.addGroundOverlay(radarOverlay));
                                //progress
                                updateProgressBar();
                            }
                        });
                    }

                    if (localTask != taskSession) return; //start check if got refresh
                    //update radar display
                    update_radar();

                    // Decides whether to fetch settings again. The fetch is skipped when the
                    // stored server JSON passes sims.valid_key and its dt falls within the last
                    // seven days. The cutoff comes from getDate with an offset of seven days in
                    // seconds.
                    boolean need_update = true;
                    ContentValues info = myDB.get_info();
                    if (!info.getAsString("json").equalsIgnoreCase("")) {
                        try {
                            JSONObject check_value = new JSONObject(info.getAsString("json"));
                            Date today = sims.stringToDate(sims.getDate(-60 * 60 * 24 * 7), sims.variable.date_format);
                            Date last_update = sims.stringToDate(check_value.getString("dt"), sims.variable.datetime_format);
                            if (sims.valid_key(check_value) && today.compareTo(last_update) < 0) {
                                need_update = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("getUrlRegisterDevice", "try getUrlRegisterDevice , " + String.valueOf(need_update));
                    // Even with a fresh key, a recorded version older than the installed one, or
                    // an empty json or setting column, forces the fetch.
                    if (need_update || info.getAsFloat("version") < sims.get_version(context) || info.getAsString("json").equalsIgnoreCase("") || info.getAsString("setting").equalsIgnoreCase("")) {
                        Log.d("getUrlRegisterDevice", "check info: " + info.getAsString("json") + " vs newtoken : " + info.getAsString("token"));

                        //register token
                        if (info.getAsString("json").equalsIgnoreCase("")) {
                            // Registers the device first when no server JSON is stored. The row is
                            // re-read just before the write so other columns keep their latest
                            // values, and a failed call stores an empty string.
                            JSONObject jsonObject = sims.jsonFromUrl(sims.getUrlRegisterDevice());
                            info = myDB.get_info();
                            info.remove("json");
                            info.put("json", jsonObject == null ? "" : jsonObject.toString());
                            myDB.update_info(info);
                        }

                        // If the settings download fails, the bar turns red, a warning appears and
                        // the run ends with the stored settings untouched.
                        final JSONObject settingJson = sims.jsonFromUrl(sims.getUrlSettingDownload());
                        if (localTask != taskSession) return; //start check if got refresh
                        finishedTask++;
                        if (settingJson == null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progressbar_red));
                                }
                            });
                            //display message
                            sims.warning("Failed to connect server, please retry...");
                            downloading = false;
                            return;
                        } else {
                            // The version is recorded together with the settings, so the check
                            // above skips the fetch until the installed version changes.
                            info = myDB.get_info();
                            info.remove("version");
                            info.put("version", String.valueOf(sims.get_version(context)));
                            info.remove("setting");
                            info.put("setting", settingJson.toString());
                            myDB.update_info(info);
                        }

                    } else {
                        // Counts the skipped settings step, so both branches advance progress by
                        // one.
                        finishedTask++;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            finishedTask = task;
                            updateProgressBar();
                        }
                    });
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        finishedTask = task;

                        updateProgressBar();
                    }
                });

                // Cleared last, after the worker has queued all its UI work for this run, so the
                // next tick starts cycling through the new frames.
                downloading = false;
            }
        });

        thread.start();
    }

    /**
     * Shows the warning text from the current weather JSON in a dialog. A payload without the
     * warning key only logs the JSONException.
     */
    public void show_warning(View v) {
        Log.d("show_warning", "show_warning");
        try {
            String today = sims.getDate(0);
            JSONObject data = sims.jsonWeather;
            String warning = data.getString("warning");
            new AlertDialog.Builder(HomeActivity.this)
                    .setTitle("Warning")
                    .setMessage(warning)
                    .setNegativeButton("Close", null)
                    .setIcon(R.drawable.ic_warning)
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the header from sims.jsonWeather on the UI thread, so it may be called from any
     * thread. Today's values sit under the key returned by sims.getDate(0), and tomorrow's under
     * getDate with a one-day offset. A missing key stops the rest of the redraw through the catch.
     * The progress update at the end still runs.
     */
    private void update_header() {
        final HomeActivity context = this;

        runOnUiThread(new Runnable() {
            public void run() {
                //get date
                String today = sims.getDate(0);
                String tmr = sims.getDate(60 * 60 * 24);

                try {
                    // The warning button shows only when the warning key exists and is non-empty;
                    // show_warning reads the same key.
                    if (sims.jsonWeather.has("warning")) {
                        if (!sims.jsonWeather.getString("warning").equalsIgnoreCase("")) {
                            findViewById(R.id.warningBtn).setVisibility(ImageButton.VISIBLE);
                        } else {
                            findViewById(R.id.warningBtn).setVisibility(ImageButton.GONE);
                        }
                    } else {
                        findViewById(R.id.warningBtn).setVisibility(ImageButton.GONE);
                    }
                    ((TextView) findViewById(R.id.textUpdate)).setText("Updated on " + sims.jsonWeather.getString("dt"));

                    TextView text = findViewById(R.id.textMaxTemp);
                    text.setText(sims.jsonWeather.getJSONObject(today).getString("max_temp"));
                    int temp = sims.parseInt(text.getText().toString());
                    // Temperatures from 21 to 40 pick a colour from temp_color at temp - 21, so 30
                    // uses entry 9. Values outside that range show white.
                    if (temp > 20 && temp < 41) {
                        text.setTextColor(Color.parseColor(sims.variable.temp_color[temp - 21]));
                    } else {
                        text.setTextColor(Color.parseColor(sims.variable.color_white));
                    }

                    text = findViewById(R.id.textMinTemp);
                    text.setText(sims.jsonWeather.getJSONObject(today).getString("min_temp"));
                    temp = sims.parseInt(text.getText().toString());
                    if (temp > 20 && temp < 41) {
                        text.setTextColor(Color.parseColor(sims.variable.temp_color[temp - 21]));
                    } else {
                        text.setTextColor(Color.parseColor(sims.variable.color_white));
                    }

                    text = findViewById(R.id.textTemp);
                    text.setText(sims.jsonWeather.getJSONObject(today).getString("temp") + "\u00B0");
                    temp = sims.parseInt(sims.jsonWeather.getJSONObject(today).getString("temp"));
                    if (temp > 20 && temp < 41) {
                        text.setTextColor(Color.parseColor(sims.variable.temp_color[temp - 21]));
                    } else {
                        text.setTextColor(Color.parseColor(sims.variable.color_white));
                    }

                    ImageView imageWeather = findViewById(R.id.imageWeatherIcon);
                    // The icon resource is looked up by name: the pic field without ".png",
                    // resolved under mipmap in this package.
                    imageWeather.setImageResource(context.getResources().getIdentifier("@mipmap/" + sims.jsonWeather.getJSONObject(today).getString("pic").replace(".png", ""), null, context.getPackageName()));

                    // At night a fair-weather icon is replaced with the moon.
                    if (sims.jsonWeather.getString("pod").equals("n")) { //payload pod = n (night)
                        if (sims.jsonWeather.getJSONObject(today).getString("pic").equalsIgnoreCase("fair.png")) {
                            imageWeather.setImageResource(R.mipmap.moon);
                        }
                    }

                    text = findViewById(R.id.textPSI);
                    text.setText(sims.jsonWeather.getJSONObject(today).getString("psi1hr"));
                    temp = sims.parseInt(text.getText().toString());
                    if (temp > 0) {
                        // PSI colours come in bands of fifty: 1 to 50 uses entry 0 and 51 to 100
                        // entry 1, while 120 gives 119 / 50 = 2. Zero or an unparsed value shows
                        // white.
                        text.setTextColor(Color.parseColor(sims.variable.psi_color[(temp - 1) / 50]));
                    } else {
                        text.setTextColor(Color.parseColor(sims.variable.color_white));
                    }
                    ((TextView) findViewById(R.id.textPSITime)).setText("@" + sims.jsonWeather.getJSONObject(today).getString("psi1hr_dt"));

                    text = findViewById(R.id.textUV);
                    text.setText(sims.jsonWeather.getJSONObject(today).getString("uv"));
                    temp = sims.parseInt(text.getText().toString());
                    if (temp > 0) {
                        // A UV index of n uses uv_color entry n - 1; zero shows white.
                        text.setTextColor(Color.parseColor(sims.variable.uv_color[temp - 1]));
                    } else {
                        text.setTextColor(Color.parseColor(sims.variable.color_white));
                    }

                    ImageView imageWind = findViewById(R.id.imageWind);
                    TextView textWind = findViewById(R.id.textWind);
                    textWind.setText(sims.jsonWeather.getJSONObject(today).getString("windspeed"));
                    temp = sims.parseInt(textWind.getText().toString());
                    if (temp > 0) {
                        // The loop checks every other entry of wind_max_speed and colours the
                        // speed with wind_color at the first threshold above it. A speed above
                        // every checked threshold keeps the previous colour. Zero switches to the
                        // still icon with no rotation.
                        for (int i = 0; i < sims.variable.wind_max_speed.length; i = i + 2) {
                            if (temp < sims.variable.wind_max_speed[i]) {
                                textWind.setTextColor(Color.parseColor(sims.variable.wind_color[i]));
                                break;
                            }
                        }
                    } else {
                        textWind.setTextColor(Color.parseColor(sims.variable.color_white));
                        imageWind.setImageResource(R.mipmap.ic_adjust_white_48dp);
                        imageWind.setRotation(0);
                    }
                    // A variable direction shows the four-way icon unrotated. Otherwise the arrow
                    // is turned half a turn from wind_angle; for example, 90 becomes 270.
                    if (sims.jsonWeather.getJSONObject(today).getString("winddirection").equals("Variable")) {
                        imageWind.setImageResource(R.mipmap.ic_open_with_white_48dp);
                        imageWind.setRotation(0);
                    } else {
                        imageWind.setRotation(sims.parseInt(sims.jsonWeather.getJSONObject(today).getString("wind_angle")) + 180);
                        imageWind.setImageResource(R.mipmap.wind_arrow);
                    }

                    //update weather regional
                    clearWeatherMarker();
                    // Weather markers are rebuilt from the new payload for whichever layer is
                    // selected.
                    update_weather_info();

                    ScrollTextView msg = findViewById(R.id.textMsg);
                    msg.setText("Now: " + sims.jsonWeather.getJSONObject(today).getString("desc") + " Tomorrow: " + sims.jsonWeather.getJSONObject(tmr).getString("desc"));

                    // Scroll speed comes from the saved setting. Pausing and then starting
                    // restarts the scroll with the new text, and a saved speed below 1 leaves it
                    // paused.
                    msg.setRndDuration(Integer.parseInt(myDB.param.get(sims.variable.param_text_speed)));
                    msg.pauseScroll();
                    msg.startScroll();

                    if (Integer.parseInt(myDB.param.get(sims.variable.param_text_speed)) < 1) msg.pauseScroll();

                    msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each tap steps through paused, slow, medium, fast and then back to
                            // paused at the stop speed. Each choice is saved, so the next header
                            // redraw uses it.
                            if (msg.isPaused()) {
                                msg.setRndDuration(sims.variable.value_text_speed_slow);
                                msg.resumeScroll();
                                myDB.update_param(sims.variable.param_text_speed, String.valueOf(sims.variable.value_text_speed_slow));
                            } else {
                                if (msg.getRndDuration() == sims.variable.value_text_speed_slow) {
                                    msg.setRndDuration(sims.variable.value_text_speed_medium);
                                    msg.pauseScroll();
                                    msg.resumeScroll();
                                    myDB.update_param(sims.variable.param_text_speed, String.valueOf(sims.variable.value_text_speed_medium));
                                } else if (msg.getRndDuration() == sims.variable.value_text_speed_medium) {
                                    msg.setRndDuration(sims.variable.value_text_speed_fast);
                                    msg.pauseScroll();
                                    msg.resumeScroll();
                                    myDB.update_param(sims.variable.param_text_speed, String.valueOf(sims.variable.value_text_speed_fast));
                                } else {
                                    msg.pauseScroll();
                                    msg.setRndDuration(sims.variable.value_text_speed_stop);
                                    myDB.update_param(sims.variable.param_text_speed, String.valueOf(sims.variable.value_text_speed_stop));
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                updateProgressBar();
            }
        });
    }

    /**
     * Removes every weather marker from the map and empties the list, so the next draw starts from
     * nothing.
     */
    private void clearWeatherMarker() {
        if (weatherMarkerList.size() > 0) {
            for (int i = 0; i < weatherMarkerList.size(); i++) {
                weatherMarkerList.get(i).remove();
            }
        }
        weatherMarkerList.clear();
    }

    /**
     * Resets the eight weather-info buttons to black before clickWeatherInfo tints the chosen one.
     */
    private void clearWeatherSelection() {
        ((ImageButton) findViewById(R.id.threehrsBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
        ((ImageButton) findViewById(R.id.temperatureBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
        ((ImageButton) findViewById(R.id.rainBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
        ((ImageButton) findViewById(R.id.humidityBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
        ((ImageButton) findViewById(R.id.windBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
        ((ImageButton) findViewById(R.id.visibilityBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
        ((ImageButton) findViewById(R.id.pm25Btn)).setColorFilter(Color.parseColor(sims.variable.color_black));
        ((ImageButton) findViewById(R.id.psiBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
    }

    /**
     * Clears the markers, then redraws the chosen layer. Rain, temperature, humidity, wind and
     * visibility use station readings, the three-hour button uses the local forecast, and PM2.5
     * and PSI use regional air values. With 0 or any other id only the clearing happens, so no
     * weather markers remain.
     */
    private void update_weather_info() {
        clearWeatherMarker();
        switch (selectedWeatherInfo) {
            case R.id.rainBtn:
            case R.id.temperatureBtn:
            case R.id.humidityBtn:
            case R.id.windBtn:
            case R.id.visibilityBtn:
                update_weather_regional();
                break;
            case R.id.threehrsBtn:
                update_3hr();
                break;
            case R.id.pm25Btn:
            case R.id.psiBtn:
                update_psi_regional();
                break;
        }
    }

    /**
     * Draws one labelled marker for each region in regional's psi1hr or pm25 object, at the
     * matching coordinate pair in regional.latlng. Regions without coordinates are skipped. A JSON
     * error ends the drawing silently, keeping markers already added.
     */
    private void update_psi_regional() {
        Log.d("update_psi_regional", "update_psi_regional");
        try {
            String dt = "";
            if (sims.jsonWeather != null && sims.jsonWeather.has("regional")) {
                if (sims.jsonWeather.getJSONObject("regional").length() < 1) return;

                JSONObject regional = sims.jsonWeather.getJSONObject("regional");

                JSONObject data = null;
                float[] range = null;
                int[] color = null;
                switch (selectedWeatherInfo) {
                    case R.id.psiBtn:
                        data = regional.getJSONObject("psi1hr");
                        dt = regional.getString("psi1hrDate");
                        range = sims.variable.psi1hr_range;
                        color = sims.variable.psi1hr_color;
                        break;
                    case R.id.pm25Btn:
                        data = regional.getJSONObject("pm25");
                        dt = regional.getString("pm25Date");
                        range = sims.variable.pm25_range;
                        color = sims.variable.pm25_color;
                        break;
                }

                if (data != null) {
                    Iterator<String> iter = data.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = data.getString(key);
                        Log.d("update_psi_regional", "key: " + key + " value: " + value);

                        JSONArray latlng = regional.getJSONObject("latlng").optJSONArray(key);

                        if (latlng != null && latlng.length() > 0) {
                            // grey when the value is above every range
                            int used_color = Color.LTGRAY;
                            for (int i = 0; i < range.length; i++) {
                                float r = range[i];
                                // Colour band: the first range bound above the value, after
                                // non-digits are stripped, picks the colour at the same index.
                                // With bounds 50, 100 and 200, "75" gets index 1.
                                if (Float.parseFloat(value.replaceAll("[^0-9]", "")) < r) {
                                    used_color = color[i];
                                    break;
                                }
                            }

                            // The icon is the value drawn as a marker bitmap, then shadowed on a
                            // canvas twice its size.
                            Bitmap localBitmap = sims.getBitmapMarker(getApplicationContext(), value, 20, Color.BLACK, used_color);
                            BitmapDescriptor bitmapDrawable = BitmapDescriptorFactory.fromBitmap(sims.addBitmapShadow(localBitmap, localBitmap.getWidth() * 2, localBitmap.getHeight() * 2, Color.BLACK, 2, 2.0f, 2.0f));

                            // The reading time is parsed from the yyyy-MM-dd HH:mm:ss form and
                            // shown in the snippet as a 12-hour time with day, short month and
                            // year. A mismatched form raises ParseException, caught below.
                            Date reading_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dt);
                            String snip = value + "\n[ " + new SimpleDateFormat("h:mm a | d MMM yyyy").format(reading_date) + " ]";
                            // The title capitalises the region key, so "north" becomes "North".
                            // Marker alpha is one minus the transparency setting, so 0.3 gives
                            // 0.7.
                            Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(latlng.getDouble(0), latlng.getDouble(1))).icon(bitmapDrawable).title(key.substring(0, 1).toUpperCase() + key.substring(1).toLowerCase()).snippet(snip).anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.2f).alpha(1.0f - Float.parseFloat(myDB.param.get(sims.variable.param_marker_transparency))));
                            weatherMarkerList.add(marker);
                        }
                    }
                }
            }
        } catch (JSONException e2) {

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws station markers for the selected measurement. data.data maps each station key to an
     * array: the reading comes first, then the direction for wind. data.dt is the reading time
     * shared by all stations. The unit suffix chosen below is appended to each label.
     */
    private void update_weather_regional() {
        Log.d("update_weather_regional", "update_weather_regional");
        try {
            String watermark = "";

            if (sims.jsonWeather != null && sims.jsonWeather.has("regional")) {
                if (sims.jsonWeather.getJSONObject("regional").length() < 1)
                    return;

                JSONObject regional = sims.jsonWeather.getJSONObject("regional");

                JSONObject data = null;
                float[] range = null;
                int[] color = null;
                boolean is_wind = false;
                switch (selectedWeatherInfo) {
                    case R.id.temperatureBtn:
                        watermark = "\u00B0C";
                        data = regional.getJSONObject("temperature");
                        range = sims.variable.temperature_range;
                        color = sims.variable.temperature_color;
                        break;
                    case R.id.humidityBtn:
                        watermark = "%";
                        data = regional.getJSONObject("humidity");
                        range = sims.variable.humidity_range;
                        color = sims.variable.humidity_color;
                        break;
                    case R.id.rainBtn:
                        watermark = "mm";
                        data = regional.getJSONObject("rainfall");
                        range = sims.variable.rainfall_range;
                        color = sims.variable.rainfall_color;
                        break;
                    case R.id.windBtn:
                        watermark = "km/h";
                        data = regional.getJSONObject("wind");
                        range = sims.variable.windspeed_range;
                        color = sims.variable.windspeed_color;
                        is_wind = true;
                        break;
                    case R.id.visibilityBtn:
                        data = regional.getJSONObject("visibility");
                        range = sims.variable.visibility_range;
                        color = sims.variable.visibility_color;
                        watermark = "km";
                        break;
                }

                if (data != null) {
                    Iterator<String> iter = data.getJSONObject("data").keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = data.getJSONObject("data").getJSONArray(key).getString(0);
                        if (selectedWeatherInfo == R.id.visibilityBtn) {
                            // The class "[ km]" removes spaces and the letters k and m, so "10 km"
                            // becomes "10".
                            value = value.replaceAll("[ km]", "");
                        }
                        Log.d("update_weather_regional", "key: " + key + " value: " + value);

                        // station_list entries supply the title at index 1 and latitude and
                        // longitude at 2 and 3. A station missing from the list is skipped.
                        JSONArray latlng = station_list.optJSONArray(key);

                        if (latlng != null && latlng.length() > 0) {
                            // grey when the value is above every range
                            int used_color = Color.LTGRAY;
                            for (int i = 0; i < range.length; i++) {
                                float r = range[i];
                                // Same banding as update_psi_regional, but the decimal point is
                                // kept, so "27.5" compares as 27.5.
                                if (Float.parseFloat(value.replaceAll("[^0-9.]", "")) < r) {
                                    used_color = color[i];
                                    break;
                                }
                            }

                            String label = value + watermark;
                            BitmapDescriptor bitmap;
                            if (is_wind) {
                                String wind_direction = data.getJSONObject("data").getJSONArray(key).getString(1);
                                // Wind labels add the direction text mapped by
                                // WIND_DIR_REVERSE_MAP.
                                label += " " + sims.variable.WIND_DIR_REVERSE_MAP.get(wind_direction);

                                Bitmap arrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.wind_arrow);
                                // The arrow grows with speed: 40 pixels plus three per unit, so a
                                // speed of 10 gives 70.
                                int arrow_size = (int) (40 + (Float.valueOf(value) * 3));
                                Bitmap resize = sims.scaleBitmap(arrow, arrow_size, arrow_size);

                                int direction_index = Arrays.asList(sims.variable.param_wind_direction).indexOf(wind_direction);
                                // The direction's position in param_wind_direction times 45 gives
                                // the rotation, so index 2 gives 90. A direction missing from the
                                // list gives index -1 and thus -45.
                                int degrees = (direction_index * 45) % 360;

                                Bitmap rotated = sims.rotateBitmap(resize, degrees);

                                // The arrow is tinted with the band colour and then shadowed, so
                                // both speed and direction show on the map.
                                Bitmap tinted = sims.filterColor(rotated, used_color);

                                bitmap = BitmapDescriptorFactory.fromBitmap(sims.addBitmapShadow(tinted, tinted.getWidth(), tinted.getHeight(), Color.BLACK, 2, 4.0f, 4.0f));
                            } else {
                                Bitmap localBitmap = sims.getBitmapMarker(getApplicationContext(), value, 20, Color.BLACK, used_color);
                                bitmap = BitmapDescriptorFactory.fromBitmap(sims.addBitmapShadow(localBitmap, localBitmap.getWidth() * 2, localBitmap.getHeight() * 2, Color.BLACK, 2, 2.0f, 2.0f));
                            }

                            Date reading_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data.getString("dt"));
                            String snip = label + "\n[ " + new SimpleDateFormat("h:mm a | d MMM yyyy").format(reading_date) + " ]";
                            Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(latlng.getDouble(2), latlng.getDouble(3))).icon(bitmap).title(latlng.getString(1)).snippet(snip).anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.2f).alpha(1.0f - Float.parseFloat(myDB.param.get(sims.variable.param_marker_transparency))));
                            weatherMarkerList.add(marker);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.d("update_weather_regional", "error : " + e.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void update_3hr() {
        try {
            if (sims.jsonWeather != null && sims.jsonWeather.has("local")) {
                if (sims.jsonWeather.getJSONObject("local").length() < 1) return;

                JSONObject local = sims.jsonWeather.getJSONObject("local");
                Iterator<String> iter = local.keys();
                while (iter.hasNext()) {
                    int weatherPic = 0;
                    String key = iter.next();
                    JSONObject value = local.getJSONObject(key);

                    Map station = myDB.get_nowcast_location(key);

                    if (station.size() > 0) {
                        if (value.getString("pic").equalsIgnoreCase("small_fair.png") && sims.jsonWeather.getString("pod").equals("n")) { //if weather status = fair and night, display moon
                            weatherPic = R.mipmap.moon;
                        } else {
                            weatherPic = getResources().getIdentifier("@mipmap/" + value.getString("pic").replace("small_", "").replace(".png", ""), null, getPackageName());
                        }

                        Bitmap localBitmap = BitmapFactory.decodeResource(this.getResources(), weatherPic);
                        Bitmap weather = sims.addBitmapShadow(localBitmap, localBitmap.getHeight(), localBitmap.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);

                        Marker marker = mMap.addMarker(new MarkerOptions().
                                position(new LatLng(Double.parseDouble((String) station.get("lat")), Double.parseDouble((String) station.get("lng")))).
                                icon(BitmapDescriptorFactory.fromBitmap(weather)).
                                title((String) station.get("name")).
                                snippet(value.getString("status")).
                                anchor(0.5f, 0.5f).
                                alpha(1.0f - Float.parseFloat(myDB.param.get(sims.variable.param_marker_transparency))));

                        weatherMarkerList.add(marker);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every bookmark marker with one for each row of the bookmark table. Rows with alert
     * 1 get a red bell and the others a blue pin, each scaled to a third of its size and shadowed.
     */
    private void update_bookmark() {
        if (mMap != null) {
            if (bookmarkList != null) {
                for (Marker marker : bookmarkList) {
                    marker.remove();
                }
            }
            bookmarkList = new ArrayList<Marker>();
            List<ContentValues> data = myDB.select("bookmark", null, null, null, 0);
            if (data.size() > 0) {
                for (ContentValues val : data) {
                    Bitmap icon;
                    String color = sims.variable.color_red;
                    if (val.getAsInteger("alert") == 1) {
                        Bitmap iconTemp = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_notifications_on_black_48dp);
                        iconTemp = sims.scaleBitmap(iconTemp, iconTemp.getWidth() / 3, iconTemp.getHeight() / 3);
                        icon = sims.filterColor(iconTemp, Color.parseColor(color));
                    } else {
                        icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.marker_blue);
                        icon = sims.scaleBitmap(icon, icon.getWidth() / 3, icon.getHeight() / 3);
                    }
                    Bitmap bookmark = sims.addBitmapShadow(icon, icon.getHeight(), icon.getWidth(), Color.BLACK, 3, 1.0f, 2.0f);
                    Marker marker = mMap.addMarker(new MarkerOptions().
                            position(new LatLng(val.getAsDouble("lat"),
                                    val.getAsDouble("lng"))).
                            icon(BitmapDescriptorFactory.fromBitmap(bookmark)).
                            title(val.getAsString("location")).
                            alpha(1.0f - Float.parseFloat(myDB.param.get(sims.variable.param_marker_transparency))));

                    bookmarkList.add(marker);
                }
            }
        }
    }

    /**
     * Runs on each tick. While playing with several frames, it hides the current frame, advances
     * curRadar, checks that pager button and shows the next frame. Past the last frame it holds
     * for radar_animate_delay divided by the speed setting ticks, the last frame still visible.
     * For example, with six frames, delay 3000 and speed 500, indices 6 to 11 return early. Then
     * 12 hides frame 5 and restarts at 0.
     */
    private void update_radar() {
        if (!downloading) {
            if (playRadar) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (animateRadarLayer.size() > 1) {
                            if (curRadar >= 0 && curRadar < (animateRadarLayer.size() - 1)) {
                                animateRadarLayer.get(curRadar).setVisible(false);
                            }
                            curRadar++;
                            if (curRadar > (animateRadarLayer.size() - 1) && curRadar < (animateRadarLayer.size() + (sims.variable.radar_animate_delay / sims.parseInt(myDB.param.get(sims.variable.param_radar_speed))))) {
                                return;
                            } else if (curRadar > (animateRadarLayer.size() - 1)) {
                                animateRadarLayer.get(animateRadarLayer.size() - 1).setVisible(false);
                                curRadar = 0;
                            }
                            if (pagerList.get(curRadar) != null) {
                                pagerList.get(curRadar).setChecked(true);
                            }
                            animateRadarLayer.get(curRadar).setVisible(true);
                        } else if (animateRadarLayer.size() == 1) {
                            animateRadarLayer.get(0).setVisible(true);
                        }
                    }
                });
            } else {
                // While paused, the chosen frame is shown again only if something had hidden it.
                if (curRadar >= 0 && curRadar < animateRadarLayer.size()) {
                    if (animateRadarLayer.get(curRadar) != null && !animateRadarLayer.get(curRadar).isVisible()) {
                        animateRadarLayer.get(curRadar).setVisible(true);
                    }
                }
            }
        }
    }

    /**
     * Animates the bar over half a second to finishedTask * 100 / task in integer steps; for
     * example, 3 of 10 gives 30. Before any step it shows 1, so the bar is never empty. Once the
     * total is reached, the bar hides after one second.
     */
    private void updateProgressBar() {
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        //update progress bar
        int currentProgress = progressBar.getProgress();
        int newProgress = finishedTask > 0 ? ((finishedTask * 100) / task) : 1;
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", currentProgress, newProgress);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();

        if (finishedTask >= task) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }, 1000);
        }
    }

    /**
     * Toggles playback: a red pause icon while playing and a green play icon while paused.
     */
    public void playingAnimateRadar(View v) {
        ImageButton pagerPlay = (ImageButton) v;
        playRadar = !playRadar;
        if (playRadar) {
            pagerPlay.setColorFilter(Color.parseColor(sims.variable.color_darkred));
            pagerPlay.setImageResource(R.mipmap.ic_pause_circle_fill_black_48dp);
        } else {
            pagerPlay.setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
            pagerPlay.setImageResource(R.mipmap.ic_play_circle_fill_black_48dp);
        }
    }

    /**
     * Pager tap: it pauses playback if running and maps page1 to page6 onto frames 0 to 5. It then
     * hides the current frame, or the last one when curRadar is out of range as during the
     * end-of-loop hold, and shows the chosen frame if it was downloaded.
     */
    public void showTheRadar(View v) {
        if (playRadar) playingAnimateRadar(findViewById(R.id.pagerPlay));

        int newRadar = -1;
        switch (v.getId()) {
            case R.id.page1:
                newRadar = 0;
                break;
            case R.id.page2:
                newRadar = 1;
                break;
            case R.id.page3:
                newRadar = 2;
                break;
            case R.id.page4:
                newRadar = 3;
                break;
            case R.id.page5:
                newRadar = 4;
                break;
            case R.id.page6:
                newRadar = 5;
                break;
            default:
                newRadar = -1;
                break;
        }

        if (curRadar >= 0 && curRadar < animateRadarLayer.size() && animateRadarLayer.get(curRadar) != null) {
            animateRadarLayer.get(curRadar).setVisible(false);
        } else {
            if (animateRadarLayer.size() > 0) {
                animateRadarLayer.get(animateRadarLayer.size() - 1).setVisible(false);
            }
        }
        if (newRadar < animateRadarLayer.size() && animateRadarLayer.get(newRadar) != null) {
            curRadar = newRadar;
            animateRadarLayer.get(newRadar).setVisible(true);
        }
    }

    /**
     * Speaks the ticker text. QUEUE_FLUSH drops anything still queued, and the utterance id lets
     * the listener set in onInit receive onDone and restore the buttons.
     */
    public void playMsg(View v) {
        findViewById(R.id.playBtn).setVisibility(ImageButton.GONE);
        findViewById(R.id.stopBtn).setVisibility(ImageButton.VISIBLE);
        String utteranceId = "" + hashCode();

        tts.speak(((TextView) findViewById(R.id.textMsg)).getText().toString(), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    /**
     * Also called by the speech listener with a null view, so it never uses its argument.
     */
    public void stopPlayMsg(View v) {
        findViewById(R.id.stopBtn).setVisibility(ImageButton.GONE);
        findViewById(R.id.playBtn).setVisibility(ImageButton.VISIBLE);

        if (tts.isSpeaking()) {
            tts.stop();
        }
    }

    /**
     * Refresh button handler: runs myDB.init_db again, as onCreate does, then refreshes.
     */
    public void refresh(View v) {
        show_fullscreen_ads = true;

        myDB.init_db();
        doRefresh();
    }

    /**
     * Bookmarks and the offline layer update at once. Weather and radar arrive later from the
     * download worker, which is skipped within five seconds of the previous start.
     */
    public void doRefresh() {
        //3. refresh bookmark
        update_bookmark();
        //1. getdata
        download_data();
        //4. offline map
        show_offline_map();
    }

    /**
     * Toggles the header and saves "1" or "0" in the background. fit_screen reads the saved value
     * to pick its bounds. Showing the header again clears lastAdsDate.
     */
    public void fullscreen(View v) {
        RelativeLayout header = findViewById(R.id.headerView);

        if (header.getVisibility() == View.GONE) {
            header.setVisibility(RelativeLayout.VISIBLE);
            ((ImageButton) v).setColorFilter(Color.parseColor(sims.variable.color_black));
            update_param(sims.variable.param_fullscreen, "0");

            lastAdsDate = null;
        } else {
            header.setVisibility(RelativeLayout.GONE);
            ((ImageButton) v).setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
            update_param(sims.variable.param_fullscreen, "1");

        }
    }

    /**
     * Toggles animated radar. The setting is saved in the background and also put in the cache at
     * once, because download_data reads the cache to decide whether to fetch frames. Clearing
     * lastDownloadDate lets that download bypass the five-second throttle.
     */
    public void animation_radar(View v) {
        playRadar = true;
        LinearLayout playerLayout = findViewById(R.id.pagerLayout);
        if (myDB.param.get(sims.variable.param_animation_radar).equals(sims.variable.yes)) {
            playerLayout.setVisibility(LinearLayout.GONE);
            ((ImageButton) v).setColorFilter(Color.parseColor(sims.variable.color_black));
            update_param(sims.variable.param_animation_radar, "0");
            myDB.param.put(sims.variable.param_animation_radar, "0");

        } else {
            playerLayout.setVisibility(LinearLayout.VISIBLE);
            playRadar = true;
            ((ImageButton) v).setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
            update_param(sims.variable.param_animation_radar, "1");
            myDB.param.put(sims.variable.param_animation_radar, "1");
        }
        lastDownloadDate = null;
        doRefresh();
    }

    /**
     * Turning forecast on turns previous movement off, so at most one is on. Either way a new
     * download is forced with the matching radar row.
     */
    public void forecast_radar(View v) {
        if (myDB.param.get(sims.variable.param_forecast_radar).equals(sims.variable.yes)) {
            ((ImageButton) v).setColorFilter(Color.parseColor(sims.variable.color_black));
            update_param(sims.variable.param_forecast_radar, "0");
            myDB.param.put(sims.variable.param_forecast_radar, "0");
        } else {
            ((ImageButton) v).setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
            update_param(sims.variable.param_forecast_radar, "1");
            myDB.param.put(sims.variable.param_forecast_radar, "1");

            ((ImageButton) findViewById(R.id.prevMovementBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
            update_param(sims.variable.param_prevmovement_radar, "0");
            myDB.param.put(sims.variable.param_prevmovement_radar, "0");
        }
        lastDownloadDate = null;
        doRefresh();
    }

    /**
     * Mirror of forecast_radar: turning previous movement on switches forecast off, and a new
     * download is forced.
     */
    public void premovement_radar(View v) {
        if (myDB.param.get(sims.variable.param_prevmovement_radar).equals(sims.variable.yes)) {
            ((ImageButton) v).setColorFilter(Color.parseColor(sims.variable.color_black));
            update_param(sims.variable.param_prevmovement_radar, "0");
            myDB.param.put(sims.variable.param_prevmovement_radar, "0");
        } else {
            ((ImageButton) v).setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
            update_param(sims.variable.param_prevmovement_radar, "1");
            myDB.param.put(sims.variable.param_prevmovement_radar, "1");

            ((ImageButton) findViewById(R.id.radar10Btn)).setColorFilter(Color.parseColor(sims.variable.color_black));
            update_param(sims.variable.param_forecast_radar, "0");
            myDB.param.put(sims.variable.param_forecast_radar, "0");
        }
        lastDownloadDate = null;
        doRefresh();
    }

    /**
     * Tapping the selected button again deselects it and sets 0. Tapping another selects it and
     * tints it green. The markers are then redrawn for the new choice.
     */
    public void clickWeatherInfo(View v) {
        ImageButton imageButton = (ImageButton) v;
        clearWeatherSelection();
        if (selectedWeatherInfo == imageButton.getId()) {
            selectedWeatherInfo = 0;
        } else {
            imageButton.setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
            selectedWeatherInfo = imageButton.getId();
        }
        update_weather_info();
    }

    /**
     * Launches the companion package if it is installed and has a launch intent; otherwise nothing
     * happens. FLAG_ACTIVITY_NEW_TASK starts it in its own task.
     */
    public void sgair(View v) {
        final String appPackageName = "com.norlabex.sgair";
        Intent intent;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);
            intent = getPackageManager().getLaunchIntentForPackage(appPackageName);
            if (intent != null) {
                // We found the activity now start the activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    public void clickGallery(View v) {
        final Intent intent = new Intent(this, CrowdsourcePhotoActivity.class);
        startActivity(intent);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is reported as
     * false.
     */
    private boolean isSgAirInstalled() {
        final String appPackageName = "com.norlabex.sgair";
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }

    /**
     * Writes one setting to the database off the UI thread. The radar toggles also put the value
     * into myDB.param themselves, since they need it before the write finishes.
     */
    private void update_param(final String field, final String value) {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... arg) {
                myDB.update_param(field, value);
                return null;
            }
        };

        asyncTask.execute();
    }

    public void show_bookmark_page(View v) {
        final Intent intent = new Intent(this, BookmarkActivity.class);
        startActivity(intent);
    }

    public void show_forecast_page(View v) {
        final Intent intent = new Intent(this, ForecastActivity.class);
        startActivity(intent);
    }

    public void show_report_page(View v) {
        final Intent intent = new Intent(this, ReportActivity.class);
        startActivity(intent);
    }

    public void show_setting_page(View v) {
        final Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    /**
     * Zooms to one of two fixed boxes, the smaller one when fullscreen is on. lat2 with lng1 is
     * the southwest corner and lat1 with lng2 the northeast, with 10 pixels of padding.
     */
    public void fit_screen(View v) {
        double lat1, lng1, lat2, lng2;
        if (myDB.param.get(sims.variable.param_fullscreen).equals(sims.variable.yes)) {
            lat1 = 1.4772729873657227;
            lng1 = 103.59843444824219;
            lat2 = 1.238387942314148;
            lng2 = 104.0550537109375;
        } else {
            lat1 = 1.6334270238876343;
            lng1 = 103.60015106201172;
            lat2 = 1.220196008682251;
            lng2 = 104.07942962646484;
        }

        LatLngBounds australiaBounds = new LatLngBounds(
                new LatLng(lat2, lng1), // SW bounds
                new LatLng(lat1, lng2)  // NE bounds
        );
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(australiaBounds, 10));
    }

    /**
     * Requests location permission if missing; the user taps again after granting. Otherwise it
     * toggles the location layer and tints the button to match.
     */
    public void show_gps(View v) {
        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            mMap.setMyLocationEnabled(!mMap.isMyLocationEnabled());
            if (mMap.isMyLocationEnabled()) {
                ((ImageButton) findViewById(R.id.gpsBtn)).setColorFilter(Color.parseColor(sims.variable.color_darkgreen));
            } else {
                ((ImageButton) findViewById(R.id.gpsBtn)).setColorFilter(Color.parseColor(sims.variable.color_black));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * In onMapReady, configure_map runs first because it sets radarBounds, which download_data's
     * overlays use. Bookmarks are added after the download has started. The catch covers a failure
     * to obtain the fragment.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            try {
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().
                        findFragmentById(R.id.map);
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mMap = googleMap;
                        configure_map();
                        download_data();
                        update_bookmark();

                    }
                });
            } catch (Exception e) {
                if (mMap != null) {
                    setUpMap();
                }
            }
        }
    }

    private void setUpMap() {
    }

    /** Takes the banner out of its container and frees it. */
    private void dropBanner() {
        if (adView != null) {
            LinearLayout layout = findViewById(R.id.adsContainer);
            adView.setEnabled(false);
            adView.setVisibility(View.GONE);
            layout.removeView(adView);
            adView.destroy();
            // Clearing the field tells load_ads and onDestroy there is no banner left to destroy.
            adView = null;
        }
    }

    /**
     * Stops the radar tick so its runnable no longer reaches this activity's map, then releases
     * the banner, the speech engine and the database.
     */
    @Override
    public void onDestroy() {
        updateRadarHandler.removeCallbacks(updateRadarRunnable);
        if (adView != null) adView.destroy();
        if (tts != null) {
            tts.shutdown();
        }
        if (myDB != null) myDB.close();

        super.onDestroy();
    }

    /**
     * On success, registers a listener that resets the speech buttons on done or error. Its
     * callbacks run off the UI thread, hence runOnUiThread. The play button appears only when US
     * English is available. Any exception sets tts to null.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS && tts != null) {
            try {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                stopPlayMsg(null);
                            }
                        });
                    }

                    @Override
                    public void onError(String utteranceId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                stopPlayMsg(null);
                            }
                        });
                    }
                });

                int result = tts.setLanguage(Locale.US);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("TTS", "This Language is not supported");
                } else {
                    findViewById(R.id.playBtn).setVisibility(ImageButton.VISIBLE);
                }
            } catch (final Exception e) {
                tts = null;
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    /**
     * Fetches the instance token, tied to this activity's lifecycle. If the saved registration id
     * is empty or outdated, or the database token is empty or differs, a worker saves the new
     * token and stores it with the version in preferences. It then registers the device and keeps
     * the server's JSON reply.
     */
    private void registerInBackground() {
        Log.d("Token", "registerInBackground");
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnSuccessListener( this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                final String newToken = instanceIdResult.getToken();
                Log.d("Token==", newToken);

                final ContentValues info = myDB.get_info();
                String regid = getRegistrationId(context);
                if (regid == null || regid.isEmpty() || info.getAsString("token").equalsIgnoreCase("") || !info.getAsString("token").equalsIgnoreCase(newToken)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("Token", "update token to url now");
                            // The row is read again before each write, as in download_data, so a
                            // write does not put back columns that the download wrote meanwhile.
                            ContentValues info = myDB.get_info();
                            info.put("token", newToken);
                            myDB.update_info(info);
                            storeRegistrationId(context, newToken);
                            JSONObject jsonObject = sims.jsonFromUrl(sims.getUrlRegisterDevice());
                            if (jsonObject != null) {
                                info = myDB.get_info();
                                info.remove("json");
                                info.put("json", jsonObject.toString());
                                myDB.update_info(info);
                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Returns an empty string when no id is saved or it was saved under another versionCode, so a
     * new install version registers again.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("getRegistrationId", "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("getRegistrationId", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Preferences file named after the class's simple name and private to the app.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(HomeActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // commit writes synchronously, which is acceptable here because the caller runs on the
        // registration worker.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * versionCode of the installed package: the value storeRegistrationId saves and
     * getRegistrationId compares.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

    }

    /**
     * The banner is rebuilt for the new width: it is removed now and requested again after one
     * second if consent allows.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        runOnUiThread(new Runnable() {
            public void run() {
                dropBanner();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (consentInformation.canRequestAds()) load_ads();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Opens this app's store listing through the market scheme. download_data may relabel this
     * button as an update prompt.
     */
    public void review(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
        startActivity(intent);
    }
}
