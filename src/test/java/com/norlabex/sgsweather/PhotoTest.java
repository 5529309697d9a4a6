/*
 * Exercises the crowdsourced photo flow, from the gallery grid to the viewer and the camera upload
 * screen, against the fake server the AppTest base provides. posted seeds photos through the same
 * upload request the app builds, and openGallery and openCamera reach the screens from home and
 * wait for loading to end. In these tests the grid always shows four more items than photos
 * posted: five give 9, six give 10. Slow downloads are held with a latch and released at a chosen
 * moment to test cell recycling and screen recreation.
 */
package com.norlabex.sgsweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class PhotoTest extends AppTest {

    /** Photos that other users have posted, through the server's upload form. */
    private void posted(int count) {
        // A solid 120x160 bitmap is compressed to JPEG at quality 90, Base64-encoded into the
        // "photo" field, and posted count times to the same upload URL for position 1.3, 103.8.
        Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        HashMap<String, String> form = new HashMap<>();
        form.put("photo", Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT));
        for (int i = 0; i < count; i++) new RequestHandler().postRequest(new Norlabex(app).getUrlUploadCrowdsource(1.3, 103.8), form);
    }

    private CrowdsourcePhotoActivity openGallery() throws Exception {
        CrowdsourcePhotoActivity gallery = fromHome(R.id.galleryBtn);
        // Returns only after the swipe spinner stops, which marks the end of the list load.
        waitFor(() -> !swipe(gallery).isRefreshing());
        return gallery;
    }

    private static SwipeRefreshLayout swipe(CrowdsourcePhotoActivity gallery) {
        return gallery.findViewById(R.id.main_swipe);
    }

    private static RecyclerView grid(CrowdsourcePhotoActivity gallery) {
        return gallery.findViewById(R.id.cardRecyclerView);
    }

    /** The cell at the position, bound as the grid binds it. */
    private static View cell(CrowdsourcePhotoActivity gallery, int position) {
        // A fresh holder is created and bound outside of layout, so any position can be inspected
        // without scrolling.
        RecyclerView.Adapter adapter = grid(gallery).getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid(gallery), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The upload screen with the camera, as the gallery's camera button opens it. */
    private CrowdsourceUploadActivity openCamera(CrowdsourcePhotoActivity gallery) throws Exception {
        // Any screen the gallery already started is taken first, so follow sees the one the camera
        // tap starts; camera permission is granted before the tap.
        nextScreen(gallery);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        gallery.findViewById(R.id.btnCamera).performClick();
        return follow(gallery);
    }

    @Test
    public void galleryListsPhotosWithThumbnailsTimesAndLikes() throws Exception {
        posted(5);
        // With the rationale flag set, the gallery asks for fine location again as its first
        // request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION, true);
        CrowdsourcePhotoActivity gallery = openGallery();
        assertEquals("location is asked for again after a denial", android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        // Five posted photos give 9 items, shown in two columns in portrait.
        assertEquals(9, grid(gallery).getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) grid(gallery).getLayoutManager()).getSpanCount());
        View first = cell(gallery, 0);
        assertEquals("0", ((TextView) first.findViewById(R.id.likeText)).getText().toString());
        assertFalse(((TextView) first.findViewById(R.id.daysText)).getText().toString().isEmpty());
        ImageView thumb = first.findViewById(R.id.photo);
        // The thumbnail is decoded at 30x40, a quarter of the 120x160 original on each side.
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 30);
        assertEquals(40, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight());
        // With five photos the gallery starts no upload prompt.
        assertNull("no upload prompt with five photos", nextScreen(gallery));

        // a cell recycled onto a photo in memory keeps it when the download for its old photo ends
        RecyclerView.Adapter adapter = grid(gallery).getAdapter();
        // The cache is emptied first. Binding position 1 fills one entry; rebinding to 0 starts
        // that download; binding back to 1 is served from memory. When download 0 ends, the cache
        // holds two entries, and the cell must still show photo 1's bitmap. settle gives any late
        // callback time to land.
        androidx.collection.LruCache<?, ?> memory = (androidx.collection.LruCache<?, ?>) field(adapter, "memoryCache");
        memory.evictAll();
        RecyclerView.ViewHolder recycled = adapter.createViewHolder(grid(gallery), adapter.getItemViewType(1));
        adapter.bindViewHolder(recycled, 1);
        waitFor(() -> memory.snapshot().size() == 1);
        adapter.bindViewHolder(recycled, 0);
        adapter.bindViewHolder(recycled, 1);
        Bitmap shown = ((BitmapDrawable) ((ImageView) recycled.itemView.findViewById(R.id.photo)).getDrawable()).getBitmap();
        waitFor(() -> memory.snapshot().size() == 2);
        settle(100);
        assertSame(shown, ((BitmapDrawable) ((ImageView) recycled.itemView.findViewById(R.id.photo)).getDrawable()).getBitmap());

        // The landscape configuration is written into the resources before onConfigurationChanged
        // is called, so the grid switches to four columns.
        Configuration landscape = new Configuration(gallery.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        gallery.getResources().getConfiguration().setTo(landscape);
        gallery.onConfigurationChanged(landscape);
        assertEquals(4, ((GridLayoutManager) grid(gallery).getLayoutManager()).getSpanCount());
    }

    @Test
    public void fewPhotosOfferTheUploadScreenOnce() throws Exception {
        // With one photo the gallery opens the upload screen, but a second gallery does not, so
        // the offer is made once only.
        posted(1);
        CrowdsourcePhotoActivity gallery = openGallery();
        assertEquals(CrowdsourceUploadActivity.class.getName(), nextScreen(gallery).getComponent().getClassName());
        CrowdsourcePhotoActivity again = open(CrowdsourcePhotoActivity.class, null);
        waitFor(() -> !swipe(again).isRefreshing());
        assertNull(nextScreen(again));
    }

    @Test
    public void pullToRefreshAndAFailedListStopsTheSpinner() throws Exception {
        posted(5);
        CrowdsourcePhotoActivity gallery = openGallery();
        CrowdsourcePhotoFragment fragment = (CrowdsourcePhotoFragment) gallery.getSupportFragmentManager().findFragmentById(R.id.myFragmentLayout);
        posted(1);
        // lastDownload is private in NorlabexFragment. Nulling it lets onRefresh reload, and the
        // grid grows to 10 with the sixth photo.
        java.lang.reflect.Field last = NorlabexFragment.class.getDeclaredField("lastDownload");
        last.setAccessible(true);
        last.set(fragment, null);
        fragment.onRefresh();
        waitFor(() -> grid(gallery).getAdapter().getItemCount() == 10);
        assertEquals(10, grid(gallery).getAdapter().getItemCount());

        // With the server down, refresh starts the spinner, the failure stops it, and the list
        // keeps its 10 items.
        serverDown();
        last.set(fragment, null);
        fragment.onRefresh();
        assertTrue(swipe(gallery).isRefreshing());
        waitFor(() -> !swipe(gallery).isRefreshing());
        assertFalse(swipe(gallery).isRefreshing());
        assertEquals(10, grid(gallery).getAdapter().getItemCount());
    }

    @Test
    public void viewerShowsThePhotoCountsTheViewAndShares() throws Exception {
        posted(5);
        CrowdsourcePhotoActivity gallery = openGallery();
        // Tapping a cell opens the viewer. It shows the full 120-wide image, and the server counts
        // one view for the first photo.
        cell(gallery, 0).performClick();
        CrowdsourceViewActivity viewer = follow(gallery);
        ImageView photo = viewer.findViewById(R.id.photo);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && (int) server.photos.get(0).get("views") == 1);
        assertEquals(120, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals(1, server.photos.get(0).get("views"));

        // Share starts a chooser whose wrapped intent carries a content URI from the app's file
        // provider. Save reports through a toast.
        viewer.findViewById(R.id.shareImageBtn).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.norlabex.sgsweather.fileprovider", stream.getAuthority());
        viewer.findViewById(R.id.saveImageBtn).performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // turned while the photo downloads: the new screen shows it, the old one is left alone
        java.util.concurrent.CountDownLatch download = new java.util.concurrent.CountDownLatch(1);
        // The latch holds every /pic/ download until released. The viewer is rebuilt during the
        // download, so only the new screen's image view should receive the bitmap, while the old
        // one keeps its earlier drawable.
        link("/pic/", download);
        cell(gallery, 1).performClick();
        ActivityController<CrowdsourceViewActivity> turning = Robolectric.buildActivity(CrowdsourceViewActivity.class, nextScreen(gallery)).setup();
        ImageView old = turning.get().findViewById(R.id.photo);
        android.graphics.drawable.Drawable before = old.getDrawable();
        ImageView turned = turning.recreate().get().findViewById(R.id.photo);
        download.countDown();
        waitFor(() -> turned.getDrawable() instanceof BitmapDrawable);
        // Waits for background work to finish, so a late write to the old view would be seen
        // before the check.
        workersDone();
        assertSame(before, old.getDrawable());
    }

    @Test
    public void cameraOverlayNamesTheNearestRegionAndCaptures() throws Exception {
        // Fine location is granted and a network fix is simulated, so the overlay names BEDOK and
        // its "Fair" forecast.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(1.3300);
        here.setLongitude(103.9300);
        here.setTime(System.currentTimeMillis());
        org.robolectric.shadows.ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE));
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        gps.simulateLocation(here);
        posted(5);
        CrowdsourceUploadActivity camera = openCamera(openGallery());
        assertEquals("BEDOK", text(camera, R.id.regionText));
        assertEquals("Fair", text(camera, R.id.description));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.button_capture).getVisibility());

        // Capture reveals post and share, and retake hides post again.
        camera.findViewById(R.id.button_capture).performClick();
        settle(200);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.button_post).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.button_share).getVisibility());
        camera.findViewById(R.id.button_retake).performClick();
        assertEquals(View.GONE, camera.findViewById(R.id.button_post).getVisibility());

        android.hardware.Camera device = (android.hardware.Camera) field(camera, "mCamera");
        android.app.Instrumentation system = ShadowInstrumentation.getInstrumentation();
        // Pausing and stopping releases the camera. Restarting and resuming must acquire it again,
        // shown by a second capture succeeding.
        system.callActivityOnPause(camera);
        system.callActivityOnStop(camera);
        assertTrue("other apps may use the camera meanwhile", shadowOf(device).isReleased());
        system.callActivityOnRestart(camera);
        system.callActivityOnStart(camera);
        system.callActivityOnResume(camera);
        camera.findViewById(R.id.button_capture).performClick();
        settle(200);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.button_post).getVisibility());
    }

    @Test
    public void cameraOverlayShowsTheIslandForecastWithoutALocation() throws Exception {
        // No location is granted, so the overlay falls back to "Singapore @ " and today's
        // island-wide description from the altered feed.
        feed(DATA, s -> s.replace("Fair and warm", "Warning: heavy rain"));
        posted(5);
        CrowdsourceUploadActivity camera = openCamera(openGallery());
        assertTrue(text(camera, R.id.regionText).startsWith("Singapore @ "));
        org.json.JSONObject today = Norlabex.getInstance(camera).jsonWeather.getJSONObject(Norlabex.getInstance(camera).getDate(0));
        assertEquals(today.getString("desc"), text(camera, R.id.description));
    }

    @Test
    public void postedPhotoAppearsInTheList() throws Exception {
        posted(5);
        CrowdsourcePhotoActivity gallery = openGallery();
        CrowdsourceUploadActivity camera = openCamera(gallery);
        camera.findViewById(R.id.button_capture).performClick();
        settle(200);
        // Posting needs the positive button of the confirmation dialog. Afterwards the success
        // toast appears, the server holds six photos, and a reopened gallery lists 10.
        camera.findViewById(R.id.button_post).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Photo uploaded. Thank you for sharing!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Photo uploaded. Thank you for sharing!", ShadowToast.getTextOfLatestToast());
        assertEquals(6, server.photos.size());

        CrowdsourcePhotoActivity again = open(CrowdsourcePhotoActivity.class, null);
        waitFor(() -> grid(again).getAdapter() != null && grid(again).getAdapter().getItemCount() == 10);
        assertEquals(10, grid(again).getAdapter().getItemCount());
    }
}
