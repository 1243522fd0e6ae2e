/*
 * Listens for location-provider change broadcasts and forwards a snapshot to JavaScript through
 * the module's sendEvent. On each matching intent it checks whether fine-location permission is
 * granted and whether the GPS provider is enabled, then emits both booleans together as
 * "locationServiceEvent", so each event reflects conditions at the moment of receipt.
 */
package com.telrarel.emitters;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.PermissionChecker;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.telrarel.TelraRelModule;

public class LocationProviderStatusEmitter extends BroadcastReceiver {

    /**
     * Module used to emit events; set once at construction.
     */
    private TelraRelModule module;

    public LocationProviderStatusEmitter(TelraRelModule module){
        this.module = module;
    }

    /**
     * Intents with any other action are ignored and emit nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // only run if provider changed
        if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {

            // Check Location Service permissions
            boolean permissionStatus =
                    PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED;

            // check Location Service status
            LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked, so having just the network provider enabled
            // reports false.
            boolean serviceStatus = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // determine state
            WritableMap map = Arguments.createMap();
            // These key names form the event payload that JavaScript listeners read.
            map.putBoolean("authorization", permissionStatus);
            map.putBoolean("location_services_enabled", serviceStatus);

            // emit location event
            module.sendEvent("locationServiceEvent", map);

        }

    }
}
