/*
 * Checks the forecast, report and announcement screens against the sample feed. The expected
 * values are read from the weather JSON the app stored in its database, not from fixed numbers.
 * openForecast returns both for a filled screen and for a failed download. Any feed edit through
 * feed() happens before a screen opens, because it restarts the server on the edited copy.
 */
package com.norlabex.sgsweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.widget.CheckedTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class ForecastReportTest extends AppTest {

    private ForecastActivity openForecast() throws Exception {
        ForecastActivity forecast = fromHome(R.id.forecastBtn);
        // Either outcome ends the wait: the bar hides after a good load but stays up when the
        // download fails and a dialog appears.
        waitFor(() -> forecast.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE || dialogText() != null);
        return forecast;
    }

    @Test
    public void hourlyForecastInExpandableGroups() throws Exception {
        // Blanks the first rain amount in the three-hour feed so that one row has no amount to
        // show.
        feed("data.weatherservice.example/data/3hr.json", s -> s.replaceFirst("\"rain_mm\": \"0\"", "\"rain_mm\": \"\""));
        ForecastActivity forecast = openForecast();
        ExpandableListView list = forecast.findViewById(R.id.listViewHour);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The feed's hours fall into two day groups, with four entries for today.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Today", ((CheckedTextView) adapter.getGroupView(0, false, null, list)).getText().toString());
        assertEquals(4, adapter.getChildrenCount(0));
        View row = adapter.getChildView(0, 2, false, null, list);
        assertEquals("3 PM", ((android.widget.TextView) row.findViewById(R.id.textTime)).getText().toString());
        assertEquals("Thundery showers", ((android.widget.TextView) row.findViewById(R.id.textWeatherStatus)).getText().toString());
        // An empty rain_mm hides the amount view rather than showing it empty.
        assertEquals("no rain amount", View.GONE, adapter.getChildView(0, 0, false, null, list).findViewById(R.id.textMM).getVisibility());
        View white = adapter.getChildView(0, 1, false, null, list);
        // Building the next row after the 30% row checks that doing so leaves the first badge's
        // colour alone.
        adapter.getChildView(0, 2, false, null, list);
        assertEquals("30% keeps its own badge colour", android.graphics.Color.parseColor(new Variable().color_white),
                ((android.graphics.drawable.GradientDrawable) white.findViewById(R.id.textChance).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void failedDownloadTurnsTheBarRedWithAWarning() throws Exception {
        HomeActivity home = launchHome(null);
        // The server goes down after home has loaded, so only the forecast download fails.
        serverDown();
        home.findViewById(R.id.forecastBtn).performClick();
        ForecastActivity forecast = follow(home);
        waitFor(() -> dialogText() != null);
        assertEquals("Failed to connect server, please retry.", dialogText());
        // On failure the progress bar stays visible alongside the warning.
        assertEquals(View.VISIBLE, forecast.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void sevenDaysStartTodayWhenYesterdayIsInTheData() throws Exception {
        ForecastActivity forecast = openForecast();
        // Keys are date strings from getDate, whose offset is in seconds, so 6 * 86400 is the
        // seventh day counted from today.
        JSONObject data = new JSONObject(MyDatabase.getInstance(forecast).param.get("weather_json"));
        Norlabex sims = new Norlabex(forecast);
        assertEquals(data.getJSONObject(sims.getDate(0)).getString("max_temp"), text(forecast, R.id.textMaxTemp1));
        assertEquals(data.getJSONObject(sims.getDate(6 * 86400)).getString("min_temp"), text(forecast, R.id.textMinTemp7));
        assertEquals(sims.getDateFormat(0, "EEE").toUpperCase(), text(forecast, R.id.textDay1));
        assertNotNull(((ImageView) forecast.findViewById(R.id.imageIcon7)).getDrawable());

        // Once yesterday's entry is removed and the screen reopened, the first tile shows tomorrow
        // instead of today.
        data.remove(sims.getDate(-86400));
        MyDatabase.getInstance(forecast).update_param("weather_json", data.toString());
        ForecastActivity withoutYesterday = open(ForecastActivity.class, null);
        assertEquals(data.getJSONObject(sims.getDate(86400)).getString("max_temp"), text(withoutYesterday, R.id.textMaxTemp1));
    }

    @Test
    public void reportShowsTodaysSunTideAndMoonAndTurnsWithTheScreen() throws Exception {
        ReportActivity report = fromHome(R.id.reportBtn);
        JSONObject today = new JSONObject(MyDatabase.getInstance(report).param.get("weather_json")).getJSONObject(new Norlabex(report).getDate(0));
        assertEquals(today.getString("sunraise"), text(report, R.id.textSunrise));
        // Tide times are shown one per line, with each comma and space turned into a comma and a
        // line break.
        assertEquals(today.getString("lowtide").replace(", ", ",\n"), text(report, R.id.textLowTide));
        assertEquals(today.getString("moonlight") + "%", text(report, R.id.textMoonLight));
        // The moon field names an image file, and that name without .jpg is also the id of the
        // view to highlight.
        int moon = report.getResources().getIdentifier(today.getString("moon").replace(".jpg", ""), "id", report.getPackageName());
        assertNotNull(((ImageView) report.findViewById(moon)).getColorFilter());
        // Only the current phase gets a colour filter, so any other moon view must have none.
        int other = moon == R.id.moon1 ? R.id.moon2 : R.id.moon1;
        assertNull(((ImageView) report.findViewById(other)).getColorFilter());

        Configuration landscape = new Configuration(report.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Calls onConfigurationChanged directly instead of recreating the screen, to check that it
        // lays itself out horizontally in landscape.
        report.onConfigurationChanged(landscape);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) report.findViewById(R.id.reportLayout)).getOrientation());
    }

    @Test
    public void announcementsFromTheServer() throws Exception {
        launchHome(null);
        SettingActivity settings = open(SettingActivity.class, null);
        // Announcements open from settings, through the preference's own click listener.
        tapPref(settings, "announcement");
        AnnouncementActivity announcements = follow(settings);
        waitFor(() -> announcements.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        ExpandableListView list = announcements.findViewById(R.id.listView);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Radar images refresh every 5 minutes.",
                ((android.widget.TextView) list.getExpandableListAdapter().getChildView(1, 0, true, null, list).findViewById(R.id.textView)).getText().toString());
        announcements.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // A refresh shows the bar again at once, before any reply arrives.
        assertEquals(View.VISIBLE, announcements.findViewById(R.id.progressBar).getVisibility());
    }
}
