// Stand-in for Google Maps' TileOverlay: a tile provider on a map that lists it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final TileOverlayOptions options;
    private final List<TileOverlay> map;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map) {
        this.options = options;
        this.map = map;
    }

    public TileProvider getTileProvider() { return options.tileProvider; }
    public void remove() { map.remove(this); }
}
