/*
 * Location listener that forwards GPS availability and fixes to a Command callback. A fix is
 * reported as GPS enabled with a TrackedLocation that is unpaused and has distance -1; enabling or
 * disabling the GPS provider sends a null location with the matching flag, and other providers are
 * ignored.
 */
package com.telrarel;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GPSStatusListener implements LocationListener  {

    public interface Command {
        void sendUpdate(TrackedLocation location, boolean gpsEnabled);
    }

    private Command command;
    public GPSStatusListener(Command cmd) {
        this.command = cmd;
    }

    @Override
    public void onLocationChanged(Location location) {
        TrackedLocation trackedLocation = new TrackedLocation(location, false, -1);
        command.sendUpdate(trackedLocation, true);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            command.sendUpdate(null, true);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            command.sendUpdate(null, false);
        }
    }

}
