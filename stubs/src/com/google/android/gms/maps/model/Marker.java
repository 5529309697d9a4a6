// Stand-in for Google Maps' Marker: the values of its options, on a map that lists it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> map;
    private boolean infoWindowShown;

    /**
     * Shares the options object, so later edits to it move this marker; in Google Maps they do
     * not.
     */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
    }

    public LatLng getPosition() { return options.position; }
    public void setPosition(LatLng position) { options.position = position; }
    public String getTitle() { return options.title; }
    public String getSnippet() { return options.snippet; }
    public void setSnippet(String snippet) { options.snippet = snippet; }
    public BitmapDescriptor getIcon() { return options.icon; }
    public float getAlpha() { return options.alpha; }
    public boolean isDraggable() { return options.draggable; }
    public void showInfoWindow() { infoWindowShown = true; }
    public void hideInfoWindow() { infoWindowShown = false; }
    public boolean isInfoWindowShown() { return infoWindowShown; }

    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }
}
