/*
 * Copy of an Android Location that adds a paused flag and a distance in metres, both fixed at
 * construction. serializeToMap turns it into the React Native map the service broadcasts, and
 * equality rests on time, provider, distance and pause flag rather than coordinates.
 */
package com.telrarel;

import android.location.Location;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Objects;

public class TrackedLocation extends Location {
    private final boolean isPaused;
    private final double distanceMeters;

    /**
     * super(location) copies the fix's fields, so later changes to the original do not reach this
     * copy.
     */
    public TrackedLocation(Location location, boolean isPaused, double distanceMeters) {
        super(location);
        this.isPaused = isPaused;
        this.distanceMeters = distanceMeters;
    }

    public WritableMap serializeToMap() {
        WritableMap map = Arguments.createMap();
        map.putDouble("timestamp", getTime());       //time in ms
        map.putDouble("latitude", getLatitude());
        map.putDouble("longitude", getLongitude());

        // Altitude and heading appear only when the fix has them; speed and accuracy are always
        // written, so a fix without speed reports 0.
        if (this.hasAltitude()) map.putDouble("altitude", getAltitude()); //metres
        if (this.hasBearing()) map.putDouble("heading", getBearing());    //degrees

        Log.i("TrackedLocation", "HasVelocity: " + hasSpeed());
        map.putDouble("speed", getSpeed());  //m/s
        map.putDouble("horizontal_accuracy", getAccuracy());

        map.putBoolean("is_paused", this.isPaused);
        map.putDouble("distance_meters", distanceMeters);
        return map;
    }

    public boolean isPaused() {
        return this.isPaused;
    }

    public double getDistanceMeters() {
        return this.distanceMeters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rather than a class check, so instances of subclasses can compare equal too.
        if (!(o instanceof TrackedLocation)) return false;

        TrackedLocation trackedLocation = (TrackedLocation) o;
        if (this.getTime() != trackedLocation.getTime()) return false;
        if (!Objects.equals(this.getProvider(), trackedLocation.getProvider())) return false;
        if (this.getDistanceMeters() != trackedLocation.getDistanceMeters()) return false;
        return this.isPaused() == trackedLocation.isPaused();
    }

    @Override
    public int hashCode() {
        // Built from the fields equals compares, so equal locations hash alike.
        return Objects.hash(getTime(), getProvider(), getDistanceMeters(), isPaused());
    }
}
