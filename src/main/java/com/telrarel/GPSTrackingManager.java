/*
 * Client that starts and binds GPSLocationService and drives tracking through the bound instance.
 * The service is started as well as bound so it can outlive unbinding while collecting.
 * locationService is only set once onServiceConnected runs asynchronously after binding, so start,
 * stop, pause, resume and isTracking need the connection to have been made first.
 */
package com.telrarel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class GPSTrackingManager implements ServiceConnection {
    private static final String LOGTAG = "GPSTrackingManager-java";

    private Intent serviceIntent;
    private boolean serviceBound  = false;
    private GPSLocationService locationService;
    private long trackingID;
    private Context context;


    public GPSTrackingManager(Context context) {
        this.context = context;
        startAndBindService(context);
    }

    public long start(long calculatedTrackingId) {
        trackingID = calculatedTrackingId;
        this.locationService.startTracking(this.trackingID);
        Log.i(LOGTAG, "Tracking started");
        return this.trackingID;
    }

    public void stop() {
        this.locationService.stopTracking();
        Log.i(LOGTAG, "Tracking stopped");
    }

    public void pause() {
        this.locationService.pauseTracking();
        Log.i(LOGTAG, "Tracking paused");
    }

    /**
     * Calls the same startTracking as start, which re-reads the activity's settings and
     * re-registers for updates; the auto-pause window from before the pause is kept.
     */
    public void resume(long trackingId) {
        this.trackingID = trackingId;
        this.locationService.startTracking(this.trackingID);
        Log.i(LOGTAG, "Tracking resumed");
    }

    public boolean isTracking() {
        return locationService.locationCollectingIsEnabled();
    }

    public void startAndBindService(Context context) {
        serviceIntent = new Intent(context, GPSLocationService.class);
        context.startService(serviceIntent);
        context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Unbinds first, then stops the service only when it is not collecting, so an active track
     * keeps running as a started service after the client leaves.
     */
    public void stopAndUnbindServiceIfRequired(Context context) {
        if (serviceBound) {
            context.unbindService(this);
            serviceBound = false;
        }
        if (locationService != null && !locationService.locationCollectingIsEnabled()) {
            locationService.stopService(serviceIntent);
        }
    }

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        Log.i(LOGTAG, "Tracking service connected");
        GPSLocationService.LocationBinder binder = (GPSLocationService.LocationBinder) service;
        locationService = binder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.i(LOGTAG, "Tracking service disconnected");
        locationService = null;
    }
}
