/*
 * Binds to TrackerSessionService and forwards tracking commands and state notifications to it
 * through the ITrackerSession remote interface. Every public call except startService,
 * unbindService and the trackerServiceRunning check first runs ensureBoundConnection, which binds
 * lazily and blocks until onServiceConnected hands over the remote through a one-slot queue. A
 * one-permit semaphore lets one thread bind at a time while the rest wait and then re-check. The
 * remote, the bound flag and the ServiceConnection are shared state: setConnection writes them,
 * and clearConnection or onServiceDisconnected resets the flag so the next call binds again.
 * Command failures always surface as RuntimeException, while notification failures are dropped
 * unless the stored unfinished activity shows tracking has begun.
 */
package cc.relive.tracker.android;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import cc.relive.tracker.android.database.DataManager;
import cc.relive.tracker.android.helpers.ActivityDataHelpers;
import cc.relive.tracker.android.models.TrackedActivity;
import cc.relive.tracker.android.service.TrackerSessionService;
import cc.relive.tracker.android.session.TrackerStateName;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

public class TrackerServiceConnection {
    /**
     * Used for binding, starting the service, looking up ActivityManager and reaching the
     * DataManager singleton.
     */
    private final Context context;
    private final Intent serviceIntent;
    /**
     * Volatile because ensureBoundConnection's fast path and the forwarding methods read it
     * without holding the semaphore or a lock.
     */
    private volatile ITrackerSession remoteService;
    private volatile boolean mBound = false;
    private ServiceConnection trackerServiceConnection;
    /**
     * One permit, so at most one thread runs the bind-and-wait section at a time.
     */
    private final Semaphore serviceBindSemaphore = new Semaphore(1);

    public TrackerServiceConnection(Context context) {
        this.context = context;
        this.serviceIntent = new Intent(context, TrackerSessionService.class);
    }

    /**
     * Binding callbacks arrive on the main thread, so a main-thread caller blocking on take()
     * would wait for a callback that can never run. A thread with no Looper (myLooper() null)
     * passes the check.
     */
    private static void ensureNotOnMainThread(Context context) {
        Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException("Main thread -> Can cause DeadLock!");
        }
    }

    /**
     * Decides whether a failed notification matters. With no unfinished activity, or one still
     * Prepared or already Finished, it returns false and the failure is dropped.
     */
    private boolean trackerStarted() {
        DataManager dataManager = DataManager.getInstance(context);
        TrackedActivity trackedActivity = ActivityDataHelpers.getUnfinishedActivity(dataManager);
        return trackedActivity != null
                && !trackedActivity.getState().equals(TrackerStateName.Prepared)
                && !trackedActivity.getState().equals(TrackerStateName.Finished);
    }

    /**
     * The remote is kept, so a call that already passed ensureBoundConnection reaches it or fails
     * with a RemoteException; the next call binds again.
     */
    public void clearConnection() {
        mBound = false;
        trackerServiceConnection = null;
    }

    /**
     * Catches any Exception, not only RemoteException, so local failures such as a missing remote
     * are filtered the same way.
     */
    public void configUpdated() {
        ensureBoundConnection("configUpdated()");
        try {
            this.remoteService.configUpdated();
        } catch (Exception e) {
            if (trackerStarted()) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Ensure there is a bound connection.
     *
     * @param source the client name
     */
    public void ensureBoundConnection(String source) {
        // Fast path without the semaphore; a false only costs one extra acquire and re-check.
        if (isBound()) {
            return;
        }

        // Checked only when a bind is needed, so an already bound connection can still be used
        // from the main thread.
        ensureNotOnMainThread(this.context);
        try {
            // Acquire the semaphore to get exclusive right to get the connection.
            // And in case connection is not yet created, it blocks the other waiting
            // threads until it is created.
            this.serviceBindSemaphore.acquire();
        } catch (Exception e) {
            throw new RuntimeException("Exception while waiting for ensureBoundConnection is available", e);
        }
        // Re-check after acquiring: another thread may have finished binding while this one
        // waited, and binding twice would leave an extra connection registered.
        if (isBound()) {
            this.serviceBindSemaphore.release();
            return;
        }
        // Capacity 1 is enough because one bind waits on one queue, which hands the proxy from the
        // callback thread to the waiting caller.
        BlockingQueue<ITrackerSession> trackerSessionQueue = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                try {
                    trackerSessionQueue.put(ITrackerSession.Stub.asInterface(service));
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // unbindService returns early if not bound; clearing afterwards makes isBound
                // false so the next call creates a fresh binding.
                unbindService();
                clearConnection();
            }
        };
        // Binding also creates the service if it is not running.
        if (!this.context.bindService(this.serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            this.serviceBindSemaphore.release();
            throw new RuntimeException("Cannot bind to service! - " + source);
        }

        try {
            // take() blocks until onServiceConnected runs; the permit is released only after
            // setConnection, so waiting threads see bound on their re-check.
            setConnection(true, trackerSessionQueue.take(), connection);
            this.serviceBindSemaphore.release();
        } catch (InterruptedException e) {
            // The binding made for this wait and the permit are given back, so later callers can
            // bind again.
            this.context.unbindService(connection);
            this.serviceBindSemaphore.release();
            throw new RuntimeException(e);
        }
    }

    public String finish() {
        ensureBoundConnection("finish()");
        try {
            // Commands such as finish, pause, resume, start, getState and getActivityId always
            // propagate remote failures, wrapped, unlike the notification methods.
            return this.remoteService.finish();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public String getActivityId() {
        ensureBoundConnection("getActivityId()");
        try {
            return this.remoteService.getActivityId();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public String getState() {
        ensureBoundConnection("getState()");
        try {
            return this.remoteService.getState();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isBound() {
        return this.mBound;
    }

    public void navigationRouteUpdated() {
        ensureBoundConnection("navigationRouteUpdated()");
        try {
            this.remoteService.navigationRouteUpdated();
        } catch (Exception e) {
            if (trackerStarted()) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Synchronized with the other synchronized methods here. After binding it also starts the
     * service if no started instance exists, because a bind alone leaves the service running but
     * not started.
     */
    public synchronized void onLocationPermissionChange(boolean hasLocationPermission) {
        ensureBoundConnection("onLocationPermissionChange()");
        if (!trackerServiceRunning(true)) {
            startService();
        }
        try {
            // Only RemoteException is filtered here; any other exception from the call propagates
            // unchanged.
            this.remoteService.onLocationPermissionChange(hasLocationPermission);
        } catch (RemoteException e) {
            if (trackerStarted()) {
                throw new RuntimeException(e);
            }
        }
    }

    public synchronized void onLocationServicesEnabledChange(boolean locationServicesEnabled) {
        ensureBoundConnection("onLocationServicesEnabledChange()");
        try {
            this.remoteService.onLocationServicesEnabledChange(locationServicesEnabled);
        } catch (Exception e) {
            if (trackerStarted()) {
                throw new RuntimeException(e);
            }
        }
    }

    public String pause() {
        ensureBoundConnection("pause()");
        try {
            return this.remoteService.pause();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public String resume() {
        ensureBoundConnection("resume()");
        try {
            return this.remoteService.resume();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public void setConnection(boolean bound, ITrackerSession trackerSessionService, ServiceConnection serviceConnection) {
        // The remote is set before the flag, so a caller that sees bound sees it too.
        this.remoteService = trackerSessionService;
        this.trackerServiceConnection = serviceConnection;
        this.mBound = bound;
    }

    /**
     * Start tracking in the bound tracker session service, binding to it first if necessary.
     */
    public String start() {
        ensureBoundConnection("start()");
        try {
            return this.remoteService.start();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws if already started; callers are expected to check trackerServiceRunning() first.
     */
    public synchronized void startService() {
        // Asks for a started instance, so a service that is only bound does not trigger this
        // error.
        if (trackerServiceRunning(true)) {
            throw new RuntimeException("startService() called, but already started.");
        }
        // Context.startService returns null when the service cannot be found, which is reported as
        // a failure.
        if (this.context.startService(this.serviceIntent) == null) {
            throw new RuntimeException("Service could not be started");
        }
        // Binds after starting so remote calls can follow; if already bound, this returns at once.
        ensureBoundConnection("startService()");
    }

    /**
     * Counts a bound-only service as running, unlike the started check used internally.
     */
    public boolean trackerServiceRunning() {
        return trackerServiceRunning(false);
    }

    /**
     * A service that is only bound is listed as running too; started asks for one that was started.
     */
    private boolean trackerServiceRunning(boolean started) {
        ActivityManager manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no limit on the list length, so a match is not missed because of
        // truncation.
        List<ActivityManager.RunningServiceInfo> serviceInfoList = manager.getRunningServices(Integer.MAX_VALUE);
        if (serviceInfoList == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceInfoList) {
            // Matches by class name. Example: for a bound-only instance, info.started is false, so
            // started=true gives false and started=false gives true.
            if (TrackerSessionService.class.getName().equals(runningServiceInfo.service.getClassName()) && (runningServiceInfo.started || !started)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void unbindService() {
        // Skipped when not bound, so Context.unbindService is never reached with the cleared, null
        // connection.
        if (!isBound()) {
            return;
        }
        this.context.unbindService(this.trackerServiceConnection);
        clearConnection();
    }
}
