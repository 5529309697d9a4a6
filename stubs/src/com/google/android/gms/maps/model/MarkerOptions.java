// Stand-in for Google Maps' MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title, snippet;
    float alpha = 1f;
    boolean draggable;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
    /**
     * Anchors are dropped here; Google Maps uses them to place the icon.
     */
    public MarkerOptions anchor(float u, float v) { return this; }
    public MarkerOptions infoWindowAnchor(float u, float v) { return this; }
    public MarkerOptions alpha(float alpha) { this.alpha = alpha; return this; }
    public MarkerOptions draggable(boolean draggable) { this.draggable = draggable; return this; }
}
