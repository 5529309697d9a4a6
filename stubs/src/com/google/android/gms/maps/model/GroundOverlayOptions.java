// Stand-in for Google Maps' GroundOverlayOptions.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor image;
    float transparency;
    LatLngBounds bounds;
    boolean visible = true;

    public GroundOverlayOptions image(BitmapDescriptor image) { this.image = image; return this; }
    /**
     * Takes any value, where Google Maps rejects transparency outside 0 to 1.
     */
    public GroundOverlayOptions transparency(float transparency) { this.transparency = transparency; return this; }
    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) { this.bounds = bounds; return this; }
    public GroundOverlayOptions visible(boolean visible) { this.visible = visible; return this; }
}
