// Stand-in for Google Maps' GroundOverlay: an image over bounds, on a map that lists it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final GroundOverlayOptions options;
    private final List<GroundOverlay> map;

    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> map) {
        this.options = options;
        this.map = map;
    }

    public BitmapDescriptor getImage() { return options.image; }
    public LatLngBounds getBounds() { return options.bounds; }
    public float getTransparency() { return options.transparency; }
    public boolean isVisible() { return options.visible; }
    public void setVisible(boolean visible) { options.visible = visible; }
    public void remove() { map.remove(this); }
}
