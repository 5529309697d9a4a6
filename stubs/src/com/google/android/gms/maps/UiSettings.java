// Stand-in for Google Maps' UiSettings: holds the gesture flags.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotateGestures = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGestures;
    }
}
