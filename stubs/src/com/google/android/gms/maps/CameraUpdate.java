// Stand-in for Google Maps' CameraUpdate: the target a camera move goes to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    CameraPosition apply(CameraPosition from) {
        if (bounds == null) return new CameraPosition(target, zoom);
        // the zoom at which the bounds' longer side fills about a 256 px world tile
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        float fit = span > 0 ? (float) (Math.log(360.0 / span) / Math.log(2)) : from.zoom;
        return new CameraPosition(bounds.getCenter(), fit);
    }
}
