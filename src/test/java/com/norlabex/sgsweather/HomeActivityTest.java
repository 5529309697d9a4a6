package com.norlabex.sgsweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeActivityTest extends AppTest {

    /** Which sample radar image an overlay shows, by its dominant colour. */
    private static String source(GroundOverlay overlay) {
        Bitmap b = overlay.getImage().bitmap;
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, bl = c & 0xFF;
        return bl > r && bl > g ? "forecast" : g > r ? "now" : "previous";
    }

    private static GroundOverlay current(GoogleMap map) {
        return map.groundOverlays.get(map.groundOverlays.size() - 1);
    }

    @Test
    public void startShowsTodaysWeatherHeader() throws Exception {
        HomeActivity home = launchHome(null);
        MyDatabase db = MyDatabase.getInstance(home);
        String today = Norlabex.getInstance(home).getDate(0);
        org.json.JSONObject day = new org.json.JSONObject(db.param.get("weather_json")).getJSONObject(today);
        assertEquals(day.getString("temp") + "\u00B0", text(home, R.id.textTemp));
        assertEquals(day.getString("max_temp"), text(home, R.id.textMaxTemp));
        assertEquals(day.getString("psi1hr"), text(home, R.id.textPSI));
        assertTrue(text(home, R.id.textMsg).startsWith("Now: " + day.getString("desc") + " Tomorrow: "));
        assertTrue(text(home, R.id.textUpdate).startsWith("Updated on "));
        assertEquals(View.GONE, home.findViewById(R.id.warningBtn).getVisibility());
        assertNotNull(((ImageView) home.findViewById(R.id.imageWeatherIcon)).getDrawable());
    }

    @Test
    public void failedDownloadShowsStoredDataWithWarning() throws Exception {
        String stored = launchHome(null).getIntent() != null ? MyDatabase.getInstance(app).param.get("weather_json") : null;
        setStatic(Norlabex.class, "single_instance", null);
        setStatic(MyDatabase.class, "single_instance", null);
        serverDown();
        HomeActivity home = launchHome(null);
        waitFor(() -> dialogText() != null);
        assertEquals("Failed to connect server, displaying previous data.", dialogText());
        String today = Norlabex.getInstance(home).getDate(0);
        assertEquals(new org.json.JSONObject(stored).getJSONObject(today).getString("max_temp"), text(home, R.id.textMaxTemp));
    }

    @Test
    public void radarShowsDateStampAndForecastImage() throws Exception {
        HomeActivity home = launchHome(null);
        GoogleMap map = map(home);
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
        home.findViewById(R.id.prevMovementBtn).performClick();
        waitFor(() -> map.groundOverlays.size() == 1 && source(current(map)).equals("previous"));
        assertEquals("previous", source(current(map)));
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
        home.findViewById(R.id.animateBtn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.pagerLayout).getVisibility());
        waitFor(() -> map.groundOverlays.size() == 6);
        assertEquals(6, map.groundOverlays.size());
        waitFor(() -> ((android.widget.RadioButton) home.findViewById(R.id.page3)).isChecked());
        assertTrue(map.groundOverlays.get(2).isVisible());
        home.findViewById(R.id.page5).performClick();
        assertTrue(map.groundOverlays.get(4).isVisible());
        settle(2000);
        assertTrue("a picked frame stays while paused", map.groundOverlays.get(4).isVisible());
        assertFalse(map.groundOverlays.get(2).isVisible());
    }
}
