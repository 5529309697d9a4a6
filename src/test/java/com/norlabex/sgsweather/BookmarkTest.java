/*
 * Drives the bookmark screens as a user would from the home screen, checking the local bookmark
 * table and the test server's per-device devices and alerts maps. The helpers build state in
 * steps: homeBookmark launches home, writes one local row and opens the list, and alerted then
 * gives the device a far expiry on the server and turns that row's alert on. rows() sorts by alert
 * desc, then alert_dt desc, so an alerted bookmark is always row 0.
 */
package com.norlabex.sgsweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import start.ShadowPlaces;

public class BookmarkTest extends AppTest {
    /**
     * The key these tests use for this app's entries in the server's devices and alerts maps.
     */
    static final String DEVICE = "a1b2c3d4e5f60718";

    /** The bookmark screen as the home screen's bookmark button opens it. */
    private BookmarkActivity openBookmarks() throws Exception {
        BookmarkActivity bookmarks = fromHome(R.id.landmarksBtn);
        // The list loads in the background, and the progress bar hiding marks the end of that
        // load.
        waitFor(() -> bookmarks.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return bookmarks;
    }

    private static List<ContentValues> rows() {
        // Alerted rows come first, newest alert first, then the rest.
        return MyDatabase.getInstance(null).select("bookmark", null, null, "alert desc,alert_dt desc", 0);
    }

    private static void local(String id, String name) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("location", name);
        row.put("lat", 1.3);
        row.put("lng", 103.8);
        row.put("alert", "0");
        row.put("alert_dt", "2026-01-01 10:00:00");
        // Written straight into the table with alert 0, as a bookmark that only exists locally.
        MyDatabase.getInstance(null).replace_bookmark(row);
    }

    /** Taps a button of the bookmark at the position, in its row as the list shows it. */
    private static void tap(BookmarkActivity a, int position, int button) throws Exception {
        ExpandableListView list = a.findViewById(R.id.listViewBookmark);
        list.expandGroup(position);
        // Builds the expanded group's first child row from the adapter and clicks the given button
        // on it.
        View row = list.getExpandableListAdapter().getChildView(position, 0, true, null, list);
        row.findViewById(button).performClick();
        // Gives the click's background request and any dialog time to post before the caller
        // checks.
        settle(300);
    }

    /** The bookmark screen of a registered device with one local bookmark, "Home". */
    private BookmarkActivity homeBookmark() throws Exception {
        launchHome(null);
        local("A1", "Home");
        return openBookmarks();
    }

    /** A bookmark whose alert the user has turned on, with the alert service paid for. */
    private BookmarkActivity alerted() throws Exception {
        BookmarkActivity bookmarks = homeBookmark();
        // A far expiry lets the server accept the alert; without one the request is refused, as
        // refusedAlertOffersToBuyMoreInSettings shows.
        server.devices.get(DEVICE).put("alert_exp", "2099-12-31");
        tap(bookmarks, 0, R.id.imageButtonAlertOn);
        // Turning the alert on goes through the server, so the local row changes only after the
        // answer arrives.
        waitFor(() -> rows().get(0).getAsInteger("alert") == 1);
        return bookmarks;
    }

    @Test
    public void listShowsLocalBookmarksAndTheServersAlerts() throws Exception {
        launchHome(null);
        local("A1", "Home");
        // the latest alert came 40 days ago, longer than an int of milliseconds reaches
        Norlabex sims = new Norlabex(app);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The alert time is written as wall time in GMT+8, whatever the zone of the machine
        // running the test.
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT+8"));
        // 40 × 86400000 is 3,456,000,000 ms, which is past Integer.MAX_VALUE of 2,147,483,647, so
        // the L keeps the product in long arithmetic.
        String latest = format.format(new java.util.Date(System.currentTimeMillis() - 40 * 86400000L));
        server.alerts.computeIfAbsent(DEVICE, d -> new java.util.LinkedHashMap<>()).put("S9", new java.util.HashMap<>(Map.of(
                "id", "S9", "location", "Office", "lat", "1.28", "lng", "103.85", "alert", "1", "alert_dt", latest)));
        BookmarkActivity bookmarks = openBookmarks();
        ExpandableListView list = bookmarks.findViewById(R.id.listViewBookmark);
        // There is one local bookmark and one from the server, and the alerted server bookmark
        // sorts first.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Office", rows().get(0).getAsString("location"));
        View office = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        // The expected text is built through the app's own parse and format, so this checks which
        // string is chosen and that so old a date survives, not the date pattern itself.
        assertEquals(app.getString(R.string.latestnotification_empty, sims.getDateFormat(sims.stringToDate(latest, null), "EEE, h:mm a d MMM yyyy")),
                ((android.widget.TextView) office.findViewById(R.id.textAlertDt)).getText().toString());

        // Once the server drops the alert, a refresh removes its row while the local-only row
        // stays.
        server.alerts.get(DEVICE).clear();
        bookmarks.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitFor(() -> rows().size() == 1);
        assertEquals("alerted rows follow the server, local ones stay", "Home", rows().get(0).getAsString("location"));
    }

    @Test
    public void addByLongPressAndByPlaceSearch() throws Exception {
        // Registers lookups for both addresses so that a long press, a marker drag and a search
        // can each resolve to one of them.
        ShadowPlaces.add("1 Fullerton Square, Singapore", 1.2864, 103.8531);
        ShadowPlaces.add("Changi Airport, Singapore", 1.3644, 103.9915);
        BookmarkActivity bookmarks = openBookmarks();
        bookmarks.onOptionsItemSelected(new RoboMenuItem(R.id.new_bookmark));
        BookmarkAddActivity add = follow(bookmarks);
        settle(200);
        GoogleMap map = map(add);
        // Saving with no place and no name is refused with the required-fields dialog.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        settle(100);
        assertEquals(add.getString(R.string.msg_fields_required), dialogText());

        map.longClick(new LatLng(1.287, 103.853));
        assertEquals("1 Fullerton Square, Singapore", ((EditText) add.findViewById(R.id.editTextName)).getText().toString());
        // Dragging the marker looks the address up again and overwrites the name.
        map.dragMarker(map.markers.get(0), new LatLng(1.36, 103.99));
        assertEquals("Changi Airport, Singapore", ((EditText) add.findViewById(R.id.editTextName)).getText().toString());

        ((EditText) add.findViewById(R.id.editTextSearch)).setText("fullerton");
        ((EditText) add.findViewById(R.id.editTextSearch)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        // The search moves the chosen point to the registered Fullerton place's latitude.
        add.findViewById(R.id.buttonSearch).performClick();
        assertEquals(1.2864, add.location_lat, 1e-6);
        ((EditText) add.findViewById(R.id.editTextName)).setText("Work");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        // A valid save closes the screen and writes the row straight away, so no wait is needed.
        assertTrue(add.isFinishing());
        assertEquals("Work", rows().get(0).getAsString("location"));
        assertEquals(1.2864, rows().get(0).getAsDouble("lat"), 1e-6);
    }

    @Test
    public void editBookmark() throws Exception {
        BookmarkActivity bookmarks = homeBookmark();
        tap(bookmarks, 0, R.id.imageButtonBookmarkEdit);
        BookmarkAddActivity edit = follow(bookmarks);
        settle(200);
        assertEquals("Home", ((EditText) edit.findViewById(R.id.editTextName)).getText().toString());
        ((EditText) edit.findViewById(R.id.editTextName)).setText("New home");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        // Editing replaces the existing row by its id rather than adding a second one.
        assertEquals(1, rows().size());
        assertEquals("New home", rows().get(0).getAsString("location"));
    }

    @Test
    public void deleteLocalAndAlertedBookmarks() throws Exception {
        BookmarkActivity bookmarks = alerted();
        // With the server's alert gone, deleting this alerted bookmark is refused and the row
        // stays.
        server.alerts.get(DEVICE).clear();
        tap(bookmarks, 0, R.id.imageButtonBookmarkDelete);
        waitFor(() -> dialogText() != null);
        assertEquals("a refused delete keeps the bookmark", 1, rows().size());

        // Turning the alert on again puts it back on the server, after which the delete clears
        // both the row and the server entry.
        tap(bookmarks, 0, R.id.imageButtonAlertOn);
        waitFor(() -> server.alerts.get(DEVICE).size() == 1);
        tap(bookmarks, 0, R.id.imageButtonBookmarkDelete);
        waitFor(() -> rows().isEmpty());
        assertTrue(server.alerts.get(DEVICE).isEmpty());

        local("A2", "Park");
        bookmarks.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitFor(() -> bookmarks.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        // A local-only bookmark is gone by the end of the tap's short settle, with no waitFor.
        tap(bookmarks, 0, R.id.imageButtonBookmarkDelete);
        assertTrue(rows().isEmpty());
    }

    @Test
    public void alertOnAndOffThroughTheServer() throws Exception {
        BookmarkActivity bookmarks = alerted();
        // The server keeps the alert under the bookmark's id, together with its name.
        assertEquals("Home", server.alerts.get(DEVICE).get("A1").get("location"));
        tap(bookmarks, 0, R.id.imageButtonAlertOff);
        waitFor(() -> rows().get(0).getAsInteger("alert") == 0);
        assertTrue(server.alerts.get(DEVICE).isEmpty());
    }

    @Test
    public void refusedAlertOffersToBuyMoreInSettings() throws Exception {
        BookmarkActivity bookmarks = homeBookmark();
        // The server has no alert_exp yet, so the request is refused and the dialog reports the
        // expiry.
        tap(bookmarks, 0, R.id.imageButtonAlertOn);
        waitFor(() -> dialogText() != null);
        assertTrue(dialogText().contains("expired"));
        assertEquals(0, (int) rows().get(0).getAsInteger("alert"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(100);
        assertEquals(SettingActivity.class.getName(), nextScreen(bookmarks).getComponent().getClassName());

        Map<String, Object> member = server.devices.get(DEVICE);
        member.put("alert_exp", "2099-12-31");
        // With a valid expiry but a bookmark limit of 0, the refusal now names the limit instead.
        member.put("max_bookmark", "0");
        // Clears the earlier dialog so that dialogText waits for the new one.
        ShadowDialog.reset();
        tap(bookmarks, 0, R.id.imageButtonAlertOn);
        waitFor(() -> dialogText() != null);
        assertTrue(dialogText().contains("limit"));
    }
}
