package com.telrarel;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.telrarel.database.DataManager;
import com.telrarel.helpers.ActivityDataHelpers;
import com.telrarel.models.TrackedActivity;
import com.telrarel.service.TrackerSessionService;
import com.telrarel.session.TrackerStateName;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Binds to TrackerSessionService and forwards tracker commands over ITrackerSession. mBound,
 * remoteService and trackerServiceConnection are set together by setConnection; clearConnection
 * clears the flag and the connection and keeps the remote, so a call that already passed
 * ensureBoundConnection reaches it or fails with a RemoteException.
 */
public class TrackerServiceConnection {
    private Context context;
    private Intent serviceIntent;

    private volatile boolean mBound = false;
    private Semaphore serviceBindSemaphore = new Semaphore(1);
    private volatile ITrackerSession remoteService;
    private ServiceConnection trackerServiceConnection;

    public TrackerServiceConnection(Context context) {
        this.context = context;
        this.serviceIntent = new Intent(context, TrackerSessionService.class);
    }

    /**
     * Throws if the service already shows as running, so call it once per service lifetime. On
     * success it binds as well, so the caller must not be on the main thread.
     */
    public synchronized void startService(boolean useStartForegroundService) {
        if (trackerServiceRunning()) {
            throw new RuntimeException("startService() called, but already started.");
        }
        ComponentName name;
        // startForegroundService only exists from API 26; on older versions a plain startService
        // is used even when the foreground start was asked for.
        if (useStartForegroundService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            name = context.startForegroundService(serviceIntent);
        } else {
            name = context.startService(serviceIntent);
        }
        // A null ComponentName means the system found no service to start for this intent.
        if (name == null) {
            throw new RuntimeException("Service could not be started");
        }

        ensureBoundConnection("startService()");
    }

    /**
     * Unbinds the connection and clears the state. If the service were started instead of bound,
     * this won't do anything.
     */
    public synchronized void unbindService() {
        if (!isBound()) {
            // Don't do anything if the service is started but not bound
            return;
        }

        context.unbindService(trackerServiceConnection);
        clearConnection();
    }

    /**
     * Every remote call binds first if needed, so these methods block and must not run on the main
     * thread. A RemoteException is wrapped in an unchecked RuntimeException.
     */
    public String start() {
        ensureBoundConnection("start()");
        try {
            return remoteService.start();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public String pause() {
        ensureBoundConnection("pause()");
        try {
            return remoteService.pause();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public String resume() {
        ensureBoundConnection("resume()");
        try {
            return remoteService.resume();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public String finish() {
        ensureBoundConnection("finish()");
        try {
            return remoteService.finish();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Failures here are swallowed while no activity has really started, that is, none, Prepared or
     * Finished.
     */
    public void configUpdated() {
        ensureBoundConnection("configUpdated()");
        try {
            remoteService.configUpdated();
        } catch (Exception e) {
            // Only rethrow if the tracker has already started.
            if (trackerStarted()) {
                throw new RuntimeException(e);
            }
        }
    }

    public void navigationRouteUpdated() {
        ensureBoundConnection("navigationRouteUpdated()");
        try {
            remoteService.navigationRouteUpdated();
        } catch (Exception e) {
            // Only rethrow if the tracker has already started.
            if (trackerStarted()) {
                throw new RuntimeException(e);
            }
        }
    }

    public String getActivityId() {
        ensureBoundConnection("getActivityId()");
        try {
            return remoteService.getActivityId();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public String getState() {
        ensureBoundConnection("getState()");
        try {
            return remoteService.getState();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the other notify methods this one catches only RemoteException, so other runtime
     * errors always propagate.
     */
    public synchronized void onLocationPermissionChange(boolean foregroundAllowed) {
        ensureBoundConnection("onLocationPermissionChange()");
        try {
            remoteService.onLocationPermissionChange(foregroundAllowed);
        } catch (RemoteException e) {
            if (trackerStarted()) {
                throw new RuntimeException(e);
            }
        }
    }

    public synchronized void onLocationServicesEnabledChange(boolean enabled) {
        ensureBoundConnection("onLocationServicesEnabledChange()");
        try {
            remoteService.onLocationServicesEnabledChange(enabled);
        } catch (Exception e) {
            // Only rethrow if the tracker has already started.
            if (trackerStarted()) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * True only when an unfinished activity exists and its state is neither Prepared nor Finished.
     */
    private boolean trackerStarted() {
        TrackedActivity activity = ActivityDataHelpers.getUnfinishedActivity(
                DataManager.getInstance(context)
        );
        return activity != null &&
                !activity.getState().equals(TrackerStateName.Prepared) &&
                !activity.getState().equals(TrackerStateName.Finished);
    }

    public boolean trackerServiceRunning() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the match below cannot be cut off
        // by a limit.
        List<ActivityManager.RunningServiceInfo> activityServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (activityServices == null) {
            return false;
        }

        for (ActivityManager.RunningServiceInfo runningService: activityServices) {
            if (TrackerSessionService.class.getName().equals(runningService.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    private static void ensureNotOnMainThread(Context context) {
        Looper looper = Looper.myLooper();
        // bindService delivers onServiceConnected on the main looper, so blocking that thread in
        // take() below would never return.
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException("Main thread -> Can cause DeadLock!");
        }
    }

    public boolean isBound() {
        return mBound;
    }

    /**
     * Blocks until the service connects. The semaphore lets only one thread bind at a time, and
     * the second isBound check stops a waiting thread from binding again.
     */
    public void ensureBoundConnection(String reason) {
        if (isBound()) {
            return;
        }

        // ensure not on main thread to prevent deadlocks
        ensureNotOnMainThread(context);

        // Only one service bind at a time
        try {
            serviceBindSemaphore.acquire();
        } catch (Exception e) {
            throw new RuntimeException(
                    "Exception while waiting for ensureBoundConnection is available", e
            );
        }
        if (isBound()) {
            // Connection is already made from another thread
            serviceBindSemaphore.release();
            return;
        }

        // Capacity 1 hands the single binder from the callback thread over to the waiting thread.
        BlockingQueue<ITrackerSession> trackerSessionQueue = new LinkedBlockingQueue<>(1);

        ServiceConnection trackerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                try {
                    // Put the remote tracker service into the blocking queue to notify others
                    trackerSessionQueue.put(ITrackerSession.Stub.asInterface(service));
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // On disconnect the connection is unbound and marked unbound, so the next call
                // binds again.
                unbindService();
                clearConnection();
            }
        };

        boolean success = context.bindService(
                serviceIntent,
                trackerServiceConnection,
                Context.BIND_AUTO_CREATE
        );
        // The semaphore must be released on this path, or every later bind attempt would block
        // forever.
        if (!success) {
            serviceBindSemaphore.release();
            throw new RuntimeException("Cannot bind to service! - " + reason);
        }

        // setConnection runs before the release, so a thread that gets the semaphore next already
        // sees isBound() as true.
        try {
            // Wait for connection to be made
            setConnection(
                    true,
                    trackerSessionQueue.take(),
                    trackerServiceConnection
            );
            // Connection was made, release semaphore
            serviceBindSemaphore.release();
        } catch (InterruptedException e) {
            // The binding made for this wait and the semaphore are given back, so later callers
            // can bind again.
            context.unbindService(trackerServiceConnection);
            serviceBindSemaphore.release();
            throw new RuntimeException(e);
        }
    }

    public void setConnection(
            boolean mBound,
            ITrackerSession remoteService,
            ServiceConnection trackerServiceConnection
    ) {
        // The remote reference is set before the flag, so a caller that sees bound sees it too.
        this.remoteService = remoteService;
        this.trackerServiceConnection = trackerServiceConnection;
        this.mBound = mBound;
    }

    public void clearConnection() {
        this.mBound = false;
        this.trackerServiceConnection = null;
    }
}
