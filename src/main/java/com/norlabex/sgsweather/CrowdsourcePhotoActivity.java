/*
 * Hosts the crowdsourced photo grid fragment, routes its upload and view requests to separate
 * activities, and shows a bottom banner ad unless stored account info grants ad-free access.
 * OnUpdateLocation keeps the latest fix. On an upload request, updateRegion picks the nearest
 * nowcast location among the keys of sims.jsonWeather "local", and the region, address and
 * coordinates go into the upload intent. load_ads runs at most once per 30 seconds, tracked by
 * lastAdsDate, and onConfigurationChanged moves that time into the past so the banner is rebuilt
 * after a rotation.
 */
package com.norlabex.sgsweather;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CrowdsourcePhotoActivity extends AppCompatActivity implements NorlabexFragment.OnFragmentInteractionListener, NorlabexLocation.NorlabexLocationListener {
    private Norlabex sims;
    private MyDatabase myDB;

    private NorlabexLocation norlabexLocation;
    private Location location;
    /**
     * Filled only by updateRegion; it stays empty until a matching region is found and is sent to
     * the upload screen as it is.
     */
    private String gps_region = "";
    private String gps_region_code = "";

    /**
     * Set to true only by check_vip and never cleared here, so once true it stays true for this
     * activity instance.
     */
    private boolean vip_ads = false;
    AdView adView = null;
    /**
     * Earliest time at which load_ads may run again; it is null until the first call, which always
     * passes the check.
     */
    private Date lastAdsDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crowdsource_photo);

        // Fix for API 30 ~ 34
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)
            getWindow().setDecorFitsSystemWindows(false);

        // With the decor no longer fitting system windows on API 30 to 34, the root view is padded
        // by the system bar insets so content stays clear of the status and navigation bars; the
        // insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootView), (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

            return windowInsets;
        });

        //noinspection DataFlowIssue
        getSupportActionBar().setTitle("SG Weather Camera");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.sims = Norlabex.getInstance(this);
        this.norlabexLocation = new NorlabexLocation(this);

        this.myDB = MyDatabase.getInstance(this);
        this.myDB.init_db();

        // The fragment gets the same singletons this activity holds, plus sub index 1; because the
        // replace adds no back stack entry, Back closes the activity instead of popping the
        // fragment.
        CrowdsourcePhotoFragment crowdsourcePhotoFragment = new CrowdsourcePhotoFragment(
                Norlabex.getInstance(this), MyDatabase.getInstance(this), 1);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.myFragmentLayout, crowdsourcePhotoFragment);
        fragmentTransaction.disallowAddToBackStack();
        fragmentTransaction.commit();

        this.check_vip();
        this.load_ads();

        // A launch carrying the upload action goes straight to the upload screen; setting the
        // shared uploaded flag first stops the fragment from prompting for an upload again when
        // its list turns out short.
        if (getIntent().hasExtra(sims.variable.param_action) &&
                getIntent().getStringExtra(sims.variable.param_action).equalsIgnoreCase(sims.variable.value_upload_photo)) {
            CrowdsourcePhotoFragment.uploaded = true;
            this.onFragmentInteraction(getIntent().getExtras());
        }
    }

    @Override
    public void onFragmentInteraction(Bundle bundle) {
        // Upload requests refresh the nearest region first so the extras describe the current fix;
        // view requests forward the bundle unchanged under the "bundle" key.
        if (bundle.getString(sims.variable.param_action).equalsIgnoreCase(sims.variable.value_upload_photo)) {
            this.updateRegion();

            Intent intent = new Intent(this, CrowdsourceUploadActivity.class);
            intent.putExtra("bundle", bundle);
            intent.putExtra("gps_region", this.gps_region);
            intent.putExtra("gps_region_code", this.gps_region_code);
            intent.putExtra("address", norlabexLocation.getAddress(this));
            // Coordinates travel as strings; without a fix both are "0" and the region extras keep
            // whatever updateRegion last set, initially empty.
            intent.putExtra("latitude", location != null ? String.valueOf(location.getLatitude()) : "0");
            intent.putExtra("longitude", location != null ? String.valueOf(location.getLongitude()) : "0");
            startActivity(intent);
            return;
        } else if (bundle.getString(sims.variable.param_action).equalsIgnoreCase(sims.variable.value_view_photo)) {
            Intent intent = new Intent(this, CrowdsourceViewActivity.class);
            intent.putExtra("bundle", bundle);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The toolbar Up arrow behaves exactly like Back.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void OnUpdateLocation(Location loc) {
        // Only the latest fix is kept; updateRegion and the upload extras read it later.
        this.location = loc;
    }

    /**
     * Linear nearest-neighbour search: each region key under "local" is looked up in the database,
     * keys with no stored row are skipped, and the closest stored lat and lng win; for example
     * distances of 3.2 and 1.5 select the second key. If "local" is missing or empty the region
     * fields keep their old values, and if no key has a row both become empty strings.
     */
    private void updateRegion() {
        if (this.location != null) {
            final double latitude = this.location.getLatitude();
            final double longitude = this.location.getLongitude();
            try {
                if (sims.jsonWeather != null && sims.jsonWeather.has("local") &&
                        sims.jsonWeather.getJSONObject("local").length() >= 1) {
                    // Any real distance beats this starting value, so the first key with a stored
                    // row is always taken.
                    double last_distance = 99999999;
                    String region_selected = "";
                    String region_code_selected = "";
                    MyDatabase myDB = MyDatabase.getInstance(this);
                    Iterator<String> iter = sims.jsonWeather.getJSONObject("local").keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        JSONObject valueObj = sims.jsonWeather.getJSONObject("local").getJSONObject(key);

                        Map map = myDB.get_nowcast_location(key);
                        if (map.size() > 0) {
                            double distance = sims.distance(latitude, longitude,
                                    Double.valueOf(((String) map.get("lat"))), Double.valueOf(((String) map.get("lng"))));

                            if (distance < last_distance) {
                                region_selected = ((String) map.get("name"));
                                region_code_selected = key;
                                last_distance = distance;
                            }
                        }
                    }

                    this.gps_region_code = region_code_selected;
                    this.gps_region = region_selected;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the stored info JSON and sets vip_ads while its "ads_exp" date has not passed; missing
     * info, an empty string or a parse error leave vip_ads as it was.
     */
    private void check_vip() {
        ContentValues info = this.myDB.get_info();
        if (info.size() > 0 && !info.getAsString("json").isEmpty()) {
            try {
                JSONObject jsonInfo = new JSONObject(info.getAsString("json"));

                // check VIP
                if (jsonInfo.has("ads_exp")) {
                    // The end-of-day time is appended so the expiry day itself still counts: an
                    // ads_exp of today compares as later than now until the day ends. This assumes
                    // ads_exp holds only the date part of datetime_format.
                    Date ads_exp = sims.stringToDate(jsonInfo.getString("ads_exp") + " 23:59:59", sims.variable.datetime_format);
                    if (ads_exp.compareTo(new Date()) >= 0) {
                        this.vip_ads = true;
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For non-VIP users, any old banner is disabled, removed and destroyed before a new one is
     * requested, so the layout holds at most one AdView. The new banner joins the root only once
     * an ad has loaded.
     */
    private void load_ads() {
        Date now = new Date();
        if (this.lastAdsDate == null || now.compareTo(this.lastAdsDate) >= 0) {
            this.lastAdsDate = new Date();
            // For example, a call at 0 s sets the next allowed time to 30 s, so a call at 10 s
            // does nothing and one at 30 s or later runs.
            this.lastAdsDate.setTime(now.getTime() + 30000);

            this.check_vip();
            if (vip_ads == false) {
                if (adView != null) {
                    LinearLayout layout = findViewById(R.id.rootView);
                    adView.setEnabled(false);
                    adView.setVisibility(View.GONE);
                    layout.removeView(adView);
                    adView.destroy();
                    adView = null;
                }
                adView = new AdView(this);

                this.adView.setAdSize(AdSize.FULL_BANNER);
                this.adView.setAdUnitId(sims.variable.ads_photo_banner);

                AdRequest adRequest = new AdRequest.Builder().build();
                this.adView.loadAd(adRequest);

                this.adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        LinearLayout layout = findViewById(R.id.rootView);
                        // Removing first keeps addView from failing on a view that already has a
                        // parent when an ad loads again into the same view.
                        layout.removeView(adView);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.BOTTOM;
                        layout.addView(adView, params);
                    }

                    @Override
                    public void onAdOpened() {
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                    }

                    @Override
                    public void onAdClosed() {
                        // Code to be executed when the user is about to return
                        // to the app after tapping on an ad.
                    }
                });
            } else {
                // VIP users keep any existing banner in the layout, but disabled.
                if (adView != null) {
                    adView.setEnabled(false);
                }
            }
        }
    }

    /**
     * Gives the width in density-independent pixels for an adaptive banner: the root view width,
     * or the window width before layout, divided by screen density; for example 1080 px at density
     * 2.625 gives 411 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
        Rect bounds = windowMetrics.getBounds();

        float widthPixels = ((LinearLayout) findViewById(R.id.rootView)).getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (widthPixels == 0) {
            widthPixels = bounds.width();
        }

        float density = getResources().getDisplayMetrics().density;
        int adWidth = (int) (widthPixels / density);

        // Get Current Orientation Adaptive banner with width 'adWidth'.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Date now = new Date();
        // lastAdsDate was set by the load_ads call in onCreate; moving it one second into the past
        // makes the throttle pass so the banner is rebuilt for the new configuration.
        this.lastAdsDate.setTime(now.getTime() - 1000);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                load_ads();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops location updates and releases the banner before the activity is torn down.
        this.norlabexLocation.stopRequestLocation();
        if (adView != null) adView.destroy();
        super.onDestroy();
    }
}
