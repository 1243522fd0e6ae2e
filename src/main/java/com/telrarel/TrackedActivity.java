/*
 * Holds one tracking session's metadata, start and stop times and the sampling settings that
 * GPSLocationService reads when tracking starts. A stop time of -1 marks a session still in
 * progress, and the constructors substitute defaults for unset interval and threshold values. The
 * activity can be turned into a React Native map, and equals and hashCode compare every field.
 */
package com.telrarel;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Objects;

public class TrackedActivity {
    private static final String LOGTAG = "TrackedActivity-java";
    private static final int DEFAULT_SAMPLEINTERVAL = 3; //seconds
    private static final double DEFAULT_PAUSINGTHRESHOLD = 0.3; //m/s

    private long id;
    private String activityType;
    private String device;
    private String osVersion;
    private long startTime;
    private long stopTime;

    private int appVersion;

    private int sampleInterval;
    private double pausingThreshold;

    /**
     * Rebuilds a stored session: delegates for the defaults, then sets the id and stop time, which
     * the shorter constructor leaves at 0 and -1.
     */
    public TrackedActivity(String activityType, String device, String osVersion, int appVersion, int sampleInterval, double pausingThreshold, long startTime, long stopTime, long id) {
        this(activityType, device, osVersion, appVersion, sampleInterval, pausingThreshold, startTime);
        this.id = id;
        this.stopTime = stopTime;
    }

    public TrackedActivity(String activityType, String device, String osVersion, int appVersion, int sampleInterval, double pausingThreshold, long startTime) {
        this.activityType = activityType;
        this.device = device;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.startTime = startTime;
        this.stopTime = -1;

        // Only exactly -1 picks the 3-second default, while any negative threshold picks 0.3 m/s;
        // e.g. (-1, -0.5) gives 3 and 0.3, but (-2, 0.0) keeps -2 and 0.0.
        this.sampleInterval = sampleInterval == -1 ? DEFAULT_SAMPLEINTERVAL : sampleInterval;
        this.pausingThreshold = pausingThreshold < 0.0 ? DEFAULT_PAUSINGTHRESHOLD : pausingThreshold;
    }

    public long getId() {
        return this.id;
    }

    public String getDevice() {
        return device;
    }

    public String getActivity_type() {
        return activityType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public int getSampleInterval() {
        return this.sampleInterval;
    }

    public double getPausingThreshold() {
        return this.pausingThreshold;
    }

    /**
     * Unlike the constructor, applies no default, so a negative value set here is kept.
     */
    public void setPausingThreshold(double pausingThreshold) {
        this.pausingThreshold = pausingThreshold;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isFinished() {
        return stopTime != -1;
    }

    public WritableMap serializeToWritableNativeMap() {
        WritableMap map = Arguments.createMap();

        // The id goes out as a string, so ids above 2^53 are not rounded as a double would round
        // them; the times are written as doubles.
        map.putString("id", this.id +"");
        map.putDouble("start_time", this.startTime);
        map.putDouble("stop_time", this.stopTime);

        map.putInt("app_version", this.appVersion);
        map.putInt("sample_interval", this.sampleInterval);
        map.putString("device", this.device);
        map.putString("os_version", this.osVersion);
        map.putString("activity_type", this.activityType);

        return map;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrackedActivity trackedActivity = (TrackedActivity) o;
        if (this.getId() != trackedActivity.getId()) return false;
        if (this.getStartTime() != trackedActivity.getStartTime()) return false;
        if (this.getStopTime() != trackedActivity.getStopTime()) return false;
        if (this.getSampleInterval() != trackedActivity.getSampleInterval()) return false;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        if (Double.compare(this.getPausingThreshold(), trackedActivity.getPausingThreshold()) != 0) return false;
        if (this.getAppVersion() != trackedActivity.getAppVersion()) return false;

        if (this.activityType != null ? !this.activityType.equals(trackedActivity.activityType) : trackedActivity.activityType != null) return false;
        if (this.getDevice() != null ? !this.getDevice().equals(trackedActivity.getDevice()) : trackedActivity.getDevice() != null) return false;
        return this.getOsVersion() != null ? this.getOsVersion().equals(trackedActivity.getOsVersion()) : trackedActivity.getOsVersion() == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves, as Long.hashCode does.
        int result = (int) (id ^ (id >>> 32));
        // activityType, device and osVersion may be null, as equals accepts.
        result = 31 * result + Objects.hashCode(this.activityType);
        result = 31 * result + Objects.hashCode(this.getDevice());
        result = 31 * result + Objects.hashCode(this.getOsVersion());
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (stopTime ^ (stopTime >>> 32));
        // The threshold is truncated to int, so 0.3 and 0.7 both add 0; equal thresholds still
        // hash alike, which keeps hashCode consistent with equals.
        result = 31 * result + (int) this.getPausingThreshold();
        result = 31 * result + this.getSampleInterval();
        result = 31 * result + this.getAppVersion();
        return result;
    }
}
