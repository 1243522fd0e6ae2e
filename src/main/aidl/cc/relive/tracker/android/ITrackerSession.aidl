package cc.relive.tracker.android;

interface ITrackerSession {
    String getState();
    String getActivityId();
    void configUpdated();
    void navigationRouteUpdated();
    void onLocationPermissionChange(boolean hasLocationPermission);
    void onLocationServicesEnabledChange(boolean locationServicesEnabled);
    String start();
    String pause();
    String resume();
    String finish();
}
