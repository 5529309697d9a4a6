// Stand-in for Google Maps' GoogleMap. It renders nothing: it keeps what the app adds (markers,
// ground and tile overlays, polylines, the camera and the my-location flag) and calls the app's
// listeners where a map would. longClick, clickMarker and dragMarker are the touches of a user.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng latLng); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public final List<Marker> markers = new ArrayList<>();
    public final List<GroundOverlay> groundOverlays = new ArrayList<>();
    public final List<TileOverlay> tileOverlays = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler main = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocation;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener cameraIdle;
    private OnMyLocationChangeListener myLocationChange;
    private OnMarkerClickListener markerClick;
    private OnMapLongClickListener longClick;
    private OnMarkerDragListener markerDrag;

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }
    /**
     * Only stores the flag. Google Maps throws SecurityException without location permission, and
     * this stub never reports a location change.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocation = enabled; }
    public boolean isMyLocationEnabled() { return myLocation; }
    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdle = l; }
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { myLocationChange = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClick = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { longClick = l; }
    public void setOnMarkerDragListener(OnMarkerDragListener l) { markerDrag = l; }

    /** The map is loaded as soon as the app asks: there are no tiles to fetch. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        main.post(callback::onMapLoaded);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        if (cameraIdle != null) main.post(cameraIdle::onCameraIdle);
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps straight to the target, unlike Google Maps, which animates the move and reports
        // idle when it ends.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.add(overlay);
        return overlay;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options);
        polylines.add(line);
        return line;
    }

    /** A tap on a marker: the app's listener decides, else the info window opens. */
    public void clickMarker(Marker marker) {
        // With no listener or a false return, only the info window opens here; Google Maps also
        // centers the camera on the marker.
        if (markerClick == null || !markerClick.onMarkerClick(marker)) marker.showInfoWindow();
    }

    /** A long press on the map. */
    public void longClick(LatLng latLng) {
        if (longClick != null) longClick.onMapLongClick(latLng);
    }

    /** A drag of a draggable marker to a new place. */
    public void dragMarker(Marker marker, LatLng to) {
        // Without a drag listener the marker stays put here, while Google Maps still lets a
        // draggable marker move.
        if (!marker.isDraggable() || markerDrag == null) return;
        markerDrag.onMarkerDragStart(marker);
        marker.setPosition(to);
        markerDrag.onMarkerDrag(marker);
        markerDrag.onMarkerDragEnd(marker);
    }

}
