// Stand-in for Google Maps' TileOverlayOptions.
package com.google.android.gms.maps.model;

/**
 * Holds no visibility, fade-in or transparency, unlike Google Maps.
 */
public final class TileOverlayOptions {
    TileProvider tileProvider;
    float zIndex;

    public TileOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public TileOverlayOptions tileProvider(TileProvider tileProvider) { this.tileProvider = tileProvider; return this; }
}
