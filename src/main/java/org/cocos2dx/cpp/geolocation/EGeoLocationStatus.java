package org.cocos2dx.cpp.geolocation;

/**
 * Progress of GeoLocationProvider. getValue() is what PlatformUtilities hands to the game, so the
 * values must stay as they are.
 */
public enum EGeoLocationStatus {
    NONE(0),
    LOCATION_RECEIVED(1),
    PERMISSION_DENIED(2),
    PERMISSION_INTERRUPTED(3),
    EXCEPTION_WHILE_GETLOCATION(4);

    private final int value;

    EGeoLocationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
