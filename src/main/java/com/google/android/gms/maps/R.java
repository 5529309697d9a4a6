package com.google.android.gms.maps;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int ambientEnabled = 2130968626;
        public static final int backgroundColor = 2130968645;
        public static final int cameraBearing = 2130968716;
        public static final int cameraMaxZoomPreference = 2130968717;
        public static final int cameraMinZoomPreference = 2130968718;
        public static final int cameraTargetLat = 2130968719;
        public static final int cameraTargetLng = 2130968720;
        public static final int cameraTilt = 2130968721;
        public static final int cameraZoom = 2130968722;
        public static final int latLngBoundsNorthEastLatitude = 2130969166;
        public static final int latLngBoundsNorthEastLongitude = 2130969167;
        public static final int latLngBoundsSouthWestLatitude = 2130969168;
        public static final int latLngBoundsSouthWestLongitude = 2130969169;
        public static final int liteMode = 2130969264;
        public static final int mapColorScheme = 2130969269;
        public static final int mapId = 2130969270;
        public static final int mapType = 2130969271;
        public static final int uiCompass = 2130969745;
        public static final int uiMapToolbar = 2130969746;
        public static final int uiRotateGestures = 2130969747;
        public static final int uiScrollGestures = 2130969748;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130969749;
        public static final int uiTiltGestures = 2130969750;
        public static final int uiZoomControls = 2130969751;
        public static final int uiZoomGestures = 2130969752;
        public static final int useViewLifecycle = 2130969756;
        public static final int zOrderOnTop = 2130969787;

        private attr() {
        }
    }

    public static final class id {
        public static final int dark = 2131361957;
        public static final int follow_system = 2131362023;
        public static final int hybrid = 2131362052;
        public static final int light = 2131362097;
        public static final int none = 2131362192;
        public static final int normal = 2131362193;
        public static final int satellite = 2131362261;
        public static final int terrain = 2131362352;

        private id() {
        }
    }

    public static final class styleable {
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_backgroundColor = 1;
        public static final int MapAttrs_cameraBearing = 2;
        public static final int MapAttrs_cameraMaxZoomPreference = 3;
        public static final int MapAttrs_cameraMinZoomPreference = 4;
        public static final int MapAttrs_cameraTargetLat = 5;
        public static final int MapAttrs_cameraTargetLng = 6;
        public static final int MapAttrs_cameraTilt = 7;
        public static final int MapAttrs_cameraZoom = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static final int MapAttrs_liteMode = 13;
        public static final int MapAttrs_mapColorScheme = 14;
        public static final int MapAttrs_mapId = 15;
        public static final int MapAttrs_mapType = 16;
        public static final int MapAttrs_uiCompass = 17;
        public static final int MapAttrs_uiMapToolbar = 18;
        public static final int MapAttrs_uiRotateGestures = 19;
        public static final int MapAttrs_uiScrollGestures = 20;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 21;
        public static final int MapAttrs_uiTiltGestures = 22;
        public static final int MapAttrs_uiZoomControls = 23;
        public static final int MapAttrs_uiZoomGestures = 24;
        public static final int MapAttrs_useViewLifecycle = 25;
        public static final int MapAttrs_zOrderOnTop = 26;
        public static final int[] MapAttrs = {R.attr.ambientEnabled, R.attr.backgroundColor, R.attr.cameraBearing, R.attr.cameraMaxZoomPreference, R.attr.cameraMinZoomPreference, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.latLngBoundsNorthEastLatitude, R.attr.latLngBoundsNorthEastLongitude, R.attr.latLngBoundsSouthWestLatitude, R.attr.latLngBoundsSouthWestLongitude, R.attr.liteMode, R.attr.mapColorScheme, R.attr.mapId, R.attr.mapType, R.attr.uiCompass, R.attr.uiMapToolbar, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiScrollGesturesDuringRotateOrZoom, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop};

        private styleable() {
        }
    }
}
