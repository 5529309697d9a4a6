/*
 * Drives the home screen under Robolectric with the shared test helpers, checking it against the
 * stored weather JSON, the Google Maps overlays and markers, the map controls, the scrolling
 * message and speech, ads, registration and the other screens it opens. Tests that must see
 * persisted state on a fresh start null the database singleton by reflection before launching
 * again. Background work is awaited with waitFor or settle and never assumed done. The small
 * static helpers tell radar images apart by colour and summarise which overlays are visible.
 */
package com.norlabex.sgsweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

public class HomeActivityTest extends AppTest {

    /** Which sample radar image an overlay shows, by its dominant colour. */
    private static String source(GroundOverlay overlay) {
        // Only the centre pixel is sampled, so each sample image must be dominated by one colour
        // there. Blue above both red and green gives "forecast", else green above red gives "now",
        // otherwise "previous"; for example r=10, g=200, b=50 yields "now".
        Bitmap b = overlay.getImage().bitmap;
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Unpacks the ARGB int by shifting each channel down and masking to 0..255, ignoring
        // alpha.
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, bl = c & 0xFF;
        return bl > r && bl > g ? "forecast" : g > r ? "now" : "previous";
    }

    /**
     * Page 3 becomes checked only once the animation has advanced that far, so callers use it as
     * proof that playback is running.
     */
    private static void playedToThirdFrame(HomeActivity home) throws InterruptedException {
        waitFor(() -> ((android.widget.RadioButton) home.findViewById(R.id.page3)).isChecked());
    }

    /** Which radar frames show, in order. */
    private static String frames(GoogleMap map) {
        // Gives the visibility of every overlay in the order they were added, for example "[false,
        // false, true, false, false, false]", so two moments can be compared with one equals.
        return String.valueOf(map.groundOverlays.stream().map(GroundOverlay::isVisible).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * The most recently added overlay; while only one exists it is the image a toggle has just put
     * up.
     */
    private static GroundOverlay current(GoogleMap map) {
        return map.groundOverlays.get(map.groundOverlays.size() - 1);
    }

    @Test
    public void startShowsTodaysWeatherHeader() throws Exception {
        // The expected values come from the same weather_json param the screen read, keyed by
        // getDate(0), so the test holds on whatever day it runs.
        HomeActivity home = launchHome(null);
        MyDatabase db = MyDatabase.getInstance(home);
        String today = Norlabex.getInstance(home).getDate(0);
        org.json.JSONObject day = new org.json.JSONObject(db.param.get("weather_json")).getJSONObject(today);
        assertEquals(day.getString("temp") + "\u00B0", text(home, R.id.textTemp));
        assertEquals(day.getString("max_temp"), text(home, R.id.textMaxTemp));
        assertEquals(day.getString("psi1hr"), text(home, R.id.textPSI));
        // Only the prefix is fixed, since the text goes on with tomorrow's forecast.
        assertTrue(text(home, R.id.textMsg).startsWith("Now: " + day.getString("desc") + " Tomorrow: "));
        assertTrue(text(home, R.id.textUpdate).startsWith("Updated on "));
        // With the default feed the warning button stays hidden; warningButtonShowsTheWarning
        // covers the shown case.
        assertEquals(View.GONE, home.findViewById(R.id.warningBtn).getVisibility());
        assertNotNull(((ImageView) home.findViewById(R.id.imageWeatherIcon)).getDrawable());
    }

    @Test
    public void failedDownloadShowsStoredDataWithWarning() throws Exception {
        // The first launch downloads and stores the data. Destroying that screen and nulling the
        // singleton makes the next launch build a new MyDatabase, which can only read what was
        // persisted.
        HomeActivity left = launchHome(null);
        String stored = MyDatabase.getInstance(app).param.get("weather_json");
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(left);
        setStatic(MyDatabase.class, "single_instance", null);
        serverDown();
        HomeActivity home = launchHome(null);
        waitFor(() -> dialogText() != null);
        assertEquals("Failed to connect server, displaying previous data.", dialogText());
        // A dialog's context may be wrapped, so ContextWrapper layers are peeled until an Activity
        // is reached, proving the dialog belongs to the newly launched screen.
        android.content.Context shownOn = ShadowDialog.getLatestDialog().getContext();
        while (!(shownOn instanceof android.app.Activity)) shownOn = ((ContextWrapper) shownOn).getBaseContext();
        assertSame("on the open screen, not the one left", home, shownOn);
        String today = Norlabex.getInstance(home).getDate(0);
        // Matching the JSON saved before the outage shows the header fell back to the old data.
        assertEquals(new org.json.JSONObject(stored).getJSONObject(today).getString("max_temp"), text(home, R.id.textMaxTemp));
    }

    @Test
    public void radarShowsDateStampAndForecastImage() throws Exception {
        HomeActivity home = launchHome(null);
        GoogleMap map = map(home);
        // Without animation exactly one overlay exists, showing the forecast image at half
        // transparency.
        waitFor(() -> map.groundOverlays.size() == 1 && current(map).isVisible());
        assertNotNull(((ImageView) home.findViewById(R.id.imageRadarDate)).getDrawable());
        assertEquals("forecast", source(current(map)));
        assertEquals(0.5f, current(map).getTransparency(), 0.001);
    }

    @Test
    public void radarTogglesChooseTheImage() throws Exception {
        HomeActivity home = launchHome(null);
        GoogleMap map = map(home);
        waitFor(() -> map.groundOverlays.size() == 1);
        // Each press of the previous-movement button swaps the single overlay: forecast, then
        // previous, then now. The radar10 button brings back forecast, and the size check proves
        // the old overlay is replaced rather than stacked.
        home.findViewById(R.id.prevMovementBtn).performClick();
        waitFor(() -> map.groundOverlays.size() == 1 && source(current(map)).equals("previous"));
        assertEquals("previous", source(current(map)));
        // The previous-movement choice is saved as "0" in the forecast_radar param.
        assertEquals("0", MyDatabase.getInstance(home).param.get("forecast_radar"));
        home.findViewById(R.id.prevMovementBtn).performClick();
        waitFor(() -> map.groundOverlays.size() == 1 && source(current(map)).equals("now"));
        assertEquals("now", source(current(map)));
        home.findViewById(R.id.radar10Btn).performClick();
        waitFor(() -> map.groundOverlays.size() == 1 && source(current(map)).equals("forecast"));
        assertEquals("forecast", source(current(map)));
    }

    @Test
    public void radarAnimationPlaysSixFramesAndPicksOne() throws Exception {
        HomeActivity home = launchHome(null);
        GoogleMap map = map(home);
        // Animating adds one overlay per frame, six in all, and shows the pager.
        home.findViewById(R.id.animateBtn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.pagerLayout).getVisibility());
        waitFor(() -> map.groundOverlays.size() == 6);
        assertEquals(6, map.groundOverlays.size());
        playedToThirdFrame(home);
        assertTrue(map.groundOverlays.get(2).isVisible());
        // Pages are numbered from 1 and overlays from 0, so page 5 maps to index 4.
        home.findViewById(R.id.page5).performClick();
        assertTrue(map.groundOverlays.get(4).isVisible());
        // After 2 s frame 4 is still the one shown, so picking a page stops the playback from
        // advancing.
        settle(2000);
        assertTrue("a picked frame stays while paused", map.groundOverlays.get(4).isVisible());
        assertFalse(map.groundOverlays.get(2).isVisible());
    }

    @Test
    public void radarAnimationStopsWithTheScreen() throws Exception {
        HomeActivity home = launchHome(null);
        GoogleMap map = map(home);
        home.findViewById(R.id.animateBtn).performClick();
        playedToThirdFrame(home);
        // The visibility is snapshotted after destroy; if it is unchanged 1.5 s later, no frame
        // advanced, so the animation timer stopped with the screen.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(home);
        String shown = frames(map);
        settle(1500);
        assertEquals(shown, frames(map));
    }

    @Test
    public void failedRegistrationWarnsAndTheRadarStillPlays() throws Exception {
        // With the register_device link set to null, the launch shows the retry dialog, yet the
        // radar animation still reaches its third frame.
        link("register_device", null);
        HomeActivity home = launchHome(null);
        waitFor(() -> dialogText() != null);
        assertEquals("Failed to connect server, please retry...", dialogText());
        home.findViewById(R.id.animateBtn).performClick();
        playedToThirdFrame(home);
        assertTrue(map(home).groundOverlays.get(2).isVisible());
    }

    @Test
    public void layerButtonsShowMarkersAndSecondTapClears() throws Exception {
        HomeActivity home = launchHome(null);
        GoogleMap map = map(home);
        // Each layer button replaces the markers: temperature gives 4, wind 3, PSI 5 and
        // three-hour forecast 9, and tapping the active button again leaves none.
        home.findViewById(R.id.temperatureBtn).performClick();
        assertEquals(4, map.markers.size());
        Marker changi = null;
        // If several markers share the title, the loop keeps the last one.
        for (Marker m : map.markers) if (m.getTitle().equals("Changi")) changi = m;
        assertTrue(changi.getSnippet().startsWith("30.1\u00B0C\n[ "));
        // The first click on a marker opens its info window and the second closes it.
        map.clickMarker(changi);
        assertTrue(changi.isInfoWindowShown());
        // The adapter builds a LinearLayout whose first child holds the title.
        android.widget.LinearLayout info = (android.widget.LinearLayout) map.getInfoWindowAdapter().getInfoContents(changi);
        assertEquals("Changi", ((android.widget.TextView) info.getChildAt(0)).getText().toString());
        map.clickMarker(changi);
        assertFalse(changi.isInfoWindowShown());

        home.findViewById(R.id.windBtn).performClick();
        assertEquals(3, map.markers.size());
        assertTrue(map.markers.get(0).getSnippet().contains("km/h"));
        home.findViewById(R.id.psiBtn).performClick();
        assertEquals(5, map.markers.size());
        home.findViewById(R.id.threehrsBtn).performClick();
        assertEquals(9, map.markers.size());
        boolean bedok = false;
        for (Marker m : map.markers) bedok |= m.getTitle().equals("Bedok") && m.getSnippet().equals("Fair");
        assertTrue(bedok);
        home.findViewById(R.id.threehrsBtn).performClick();
        assertEquals(0, map.markers.size());
    }

    @Test
    public void bookmarksAreMarkedOnTheMap() throws Exception {
        MyDatabase db = MyDatabase.getInstance(app);
        // One ContentValues is reused. The second put overwrites id, location and alert and adds
        // alert_dt, but keeps lat and lng, so both bookmarks share a position.
        ContentValues home = new ContentValues();
        home.put("id", "A1");
        home.put("location", "Home");
        home.put("lat", 1.35);
        home.put("lng", 103.8);
        home.put("alert", "0");
        db.replace_bookmark(home);
        home.put("id", "A2");
        home.put("location", "Office");
        home.put("alert", "1");
        home.put("alert_dt", "2026-01-01 10:00:00");
        db.replace_bookmark(home);
        GoogleMap map = map(launchHome(null));
        // Each bookmark gives one marker, and the first saved one comes first.
        assertEquals(2, map.markers.size());
        assertEquals("Home", map.markers.get(0).getTitle());
    }

    @Test
    public void mapControls() throws Exception {
        HomeActivity home = launchHome(null);
        GoogleMap map = map(home);
        MyDatabase db = MyDatabase.getInstance(home);
        // Fit moves the camera to about latitude 1.43 and saves that latitude, as a string, to
        // map_lat.
        home.findViewById(R.id.fitBtn).performClick();
        settle(200);
        assertEquals(1.43, map.getCameraPosition().target.latitude, 0.01);
        assertEquals(String.valueOf(map.getCameraPosition().target.latitude), db.param.get("map_lat"));

        // Fullscreen hides the header and saves "1". Fitting there centres on about 1.36 instead,
        // so the framing depends on the mode.
        home.findViewById(R.id.fullscreenBtn).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.headerView).getVisibility());
        waitFor(() -> "1".equals(db.param.get("fullscreen")));
        home.findViewById(R.id.fitBtn).performClick();
        assertEquals(1.36, map.getCameraPosition().target.latitude, 0.01);

        // Without location permission the GPS button leaves my-location off; once coarse location
        // is granted the same tap turns it on.
        home.findViewById(R.id.gpsBtn).performClick();
        assertFalse(map.isMyLocationEnabled());
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        home.findViewById(R.id.gpsBtn).performClick();
        assertTrue(map.isMyLocationEnabled());

        // lastDownloadDate is private, so it is nulled by reflection; after that the refresh tap
        // starts a download, which the progress bar shows.
        java.lang.reflect.Field last = HomeActivity.class.getDeclaredField("lastDownloadDate");
        last.setAccessible(true);
        last.set(home, null);
        home.findViewById(R.id.refreshBtn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void messageIsReadAloudAndTapsChangeItsSpeed() throws Exception {
        HomeActivity home = launchHome(null);
        ScrollTextView msg = home.findViewById(R.id.textMsg);
        // Taps cycle the scroll duration 30000, 20000, 10000, then pause, then back to 30000. The
        // pause is saved as "0" in text_speed.
        assertEquals(30000, msg.getRndDuration());
        assertFalse(msg.isPaused());
        msg.performClick();
        assertEquals(20000, msg.getRndDuration());
        msg.performClick();
        assertEquals(10000, msg.getRndDuration());
        msg.performClick();
        assertTrue(msg.isPaused());
        waitFor(() -> "0".equals(MyDatabase.getInstance(home).param.get("text_speed")));
        msg.performClick();
        assertEquals(30000, msg.getRndDuration());
        assertFalse(msg.isPaused());

        // The TextToSpeech is read from a private field so its shadow can report what was spoken.
        // Play speaks exactly the message text, and play and stop swap places.
        android.speech.tts.TextToSpeech tts = (android.speech.tts.TextToSpeech) field(home, "tts");
        assertEquals(View.VISIBLE, home.findViewById(R.id.playBtn).getVisibility());
        home.findViewById(R.id.playBtn).performClick();
        assertEquals(text(home, R.id.textMsg), shadowOf(tts).getLastSpokenText());
        assertEquals(View.VISIBLE, home.findViewById(R.id.stopBtn).getVisibility());
        home.findViewById(R.id.stopBtn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.playBtn).getVisibility());
    }

    @Test
    public void warningButtonShowsTheWarning() throws Exception {
        // The feed's empty warning is replaced with text before launch, so the button shows and
        // its dialog repeats that text.
        feed(DATA, s -> s.replace("\"warning\": \"\"", "\"warning\": \"Heavy rain warning until 6 PM\""));
        HomeActivity home = launchHome(null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.warningBtn).getVisibility());
        home.findViewById(R.id.warningBtn).performClick();
        assertEquals("Heavy rain warning until 6 PM", dialogText());
    }

    @Test
    public void updateNoticeOnlyForNewerVersion() throws Exception {
        HomeActivity home = launchHome(null);
        // With the feed's adr_v at 4.37 the button reads Review and opens the store page. Raising
        // it to 4.38 and relaunching with a fresh singleton changes the label to "Update 4.38".
        assertEquals("Review", text(home, R.id.reviewBtn));
        home.findViewById(R.id.reviewBtn).performClick();
        assertEquals("market://details?id=com.norlabex.sgsweather", shadowOf(home).getNextStartedActivity().getDataString());
        feed(DATA, s -> s.replace("\"adr_v\": \"4.37\"", "\"adr_v\": \"4.38\""));
        setStatic(MyDatabase.class, "single_instance", null);
        assertEquals("Update 4.38", text(launchHome(null), R.id.reviewBtn));
    }

    @Test
    public void companionAppButtonWhenInstalled() throws Exception {
        // Registering the package in the shadow package manager is enough to make the extra button
        // visible.
        android.content.pm.PackageInfo sgair = new android.content.pm.PackageInfo();
        sgair.packageName = "com.norlabex.sgair";
        shadowOf(app.getPackageManager()).installPackage(sgair);
        assertEquals(View.VISIBLE, launchHome(null).findViewById(R.id.sgairBtn).getVisibility());
    }

    @Test
    public void bannerAfterConsentButNoneForAdFreeMember() throws Exception {
        HomeActivity home = launchHome(null);
        android.widget.LinearLayout ads = home.findViewById(R.id.adsContainer);
        // A default launch puts exactly one AdView in the container.
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof com.google.android.gms.ads.AdView);

        // The expiry is set on the first device the fake server holds, and the screen's
        // "HomeActivity" preferences are cleared before relaunching. The test waits until the
        // stored info json carries the server's value, then relaunches with a fresh singleton and
        // expects no ad view.
        server.devices.values().iterator().next().put("ads_exp", "2099-12-31");
        android.content.SharedPreferences prefs = home.getSharedPreferences("HomeActivity", 0);
        prefs.edit().clear().commit();
        HomeActivity again = launchHome(null);
        waitFor(() -> MyDatabase.getInstance(app).get_info().getAsString("json").contains("2099-12-31"));
        setStatic(MyDatabase.class, "single_instance", null);
        android.widget.LinearLayout none = launchHome(null).findViewById(R.id.adsContainer);
        assertEquals(0, none.getChildCount());
    }

    @Test
    public void deviceIsRegisteredWithItsPushToken() throws Exception {
        HomeActivity home = launchHome(null);
        // The stored push token must be non-empty and equal to the one the fake server recorded
        // for the device id. The stored json must pass valid_key, and the settings must have
        // rain_alert set to 1.
        ContentValues info = MyDatabase.getInstance(home).get_info();
        String token = info.getAsString("token");
        assertFalse(token.isEmpty());
        java.util.Map<String, Object> member = server.devices.get("a1b2c3d4e5f60718");
        assertEquals(token, member.get("token"));
        org.json.JSONObject json = new org.json.JSONObject(info.getAsString("json"));
        assertTrue(Norlabex.getInstance(home).valid_key(json));
        assertEquals(1, new org.json.JSONObject(info.getAsString("setting")).getInt("rain_alert"));
    }

    @Test
    public void offlineMapTilesFromAssets() throws Exception {
        // With offline_map at "1" a single tile overlay is added. Its provider returns a tile at
        // zoom 10 for these coordinates and null at zoom 8.
        MyDatabase.getInstance(app).update_param("offline_map", "1");
        GoogleMap map = map(launchHome(null));
        assertEquals(1, map.tileOverlays.size());
        com.google.android.gms.maps.model.TileProvider tiles = map.tileOverlays.get(0).getTileProvider();
        assertNotNull(tiles.getTile(806, 1023 - 516, 10));
        assertEquals(null, tiles.getTile(806, 1023 - 516, 8));
    }

    @Test
    public void buttonsOpenTheOtherScreens() throws Exception {
        HomeActivity home = launchHome(null);
        // The two arrays are parallel: the button at each index must open the screen at the same
        // index.
        int[] buttons = {R.id.landmarksBtn, R.id.forecastBtn, R.id.reportBtn, R.id.settingBtn, R.id.galleryBtn};
        Class<?>[] screens = {BookmarkActivity.class, ForecastActivity.class, ReportActivity.class, SettingActivity.class, CrowdsourcePhotoActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextScreen(home).getComponent().getClassName());
        }
    }

    @Test
    public void cameraShortcutGoesOnToTheUploadScreen() throws Exception {
        // This extra makes home go on to the gallery, which opens the upload screen in turn; the
        // latitude passed along is "0".
        android.content.Intent extras = new android.content.Intent().putExtra("param_action", "value_upload_photo");
        HomeActivity home = launchHome(extras);
        CrowdsourcePhotoActivity photos = follow(home);
        android.content.Intent upload = nextScreen(photos);
        assertEquals(CrowdsourceUploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("0", upload.getStringExtra("latitude"));
    }
}
