package com.google.android.gms.maps;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int ambientEnabled = 2130968631;
    public static final int backgroundColor = 2130968649;
    public static final int cameraBearing = 2130968710;
    public static final int cameraMaxZoomPreference = 2130968711;
    public static final int cameraMinZoomPreference = 2130968712;
    public static final int cameraTargetLat = 2130968713;
    public static final int cameraTargetLng = 2130968714;
    public static final int cameraTilt = 2130968715;
    public static final int cameraZoom = 2130968716;
    public static final int latLngBoundsNorthEastLatitude = 2130969081;
    public static final int latLngBoundsNorthEastLongitude = 2130969082;
    public static final int latLngBoundsSouthWestLatitude = 2130969083;
    public static final int latLngBoundsSouthWestLongitude = 2130969084;
    public static final int liteMode = 2130969171;
    public static final int mapId = 2130969174;
    public static final int mapType = 2130969175;
    public static final int uiCompass = 2130969569;
    public static final int uiMapToolbar = 2130969570;
    public static final int uiRotateGestures = 2130969571;
    public static final int uiScrollGestures = 2130969572;
    public static final int uiScrollGesturesDuringRotateOrZoom = 2130969573;
    public static final int uiTiltGestures = 2130969574;
    public static final int uiZoomControls = 2130969575;
    public static final int uiZoomGestures = 2130969576;
    public static final int useViewLifecycle = 2130969581;
    public static final int zOrderOnTop = 2130969608;
  }

  public static final class id {
    private id() {}

    public static final int hybrid = 2131296480;
    public static final int none = 2131296569;
    public static final int normal = 2131296570;
    public static final int satellite = 2131296612;
    public static final int terrain = 2131296688;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] MapAttrs = {
            2130968631, 2130968649, 2130968710, 2130968711, 2130968712,
            2130968713, 2130968714, 2130968715, 2130968716, 2130969081,
            2130969082, 2130969083, 2130969084, 2130969171, 2130969174,
            2130969175, 2130969569, 2130969570, 2130969571, 2130969572,
            2130969573, 2130969574, 2130969575, 2130969576, 2130969581,
            2130969608
    };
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
    public static final int MapAttrs_mapId = 14;
    public static final int MapAttrs_mapType = 15;
    public static final int MapAttrs_uiCompass = 16;
    public static final int MapAttrs_uiMapToolbar = 17;
    public static final int MapAttrs_uiRotateGestures = 18;
    public static final int MapAttrs_uiScrollGestures = 19;
    public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
    public static final int MapAttrs_uiTiltGestures = 21;
    public static final int MapAttrs_uiZoomControls = 22;
    public static final int MapAttrs_uiZoomGestures = 23;
    public static final int MapAttrs_useViewLifecycle = 24;
    public static final int MapAttrs_zOrderOnTop = 25;
  }
}
