// Stand-in for the UXCam SDK (not served here): the start configuration, with the members the app's module sets.
package com.uxcam;

import java.util.ArrayList;
import java.util.List;

/**
 * The builder starts with multi-session, crash handling, automatic screen tagging and advanced
 * gestures on, improved capture off and no occlusions. The built config holds the builder's own
 * occlusion list, not a copy.
 */
public final class UXConfig {
    public final String appKey;
    public final boolean multiSessionRecord;
    public final boolean crashHandling;
    public final boolean automaticScreenNameTagging;
    public final boolean advancedGestureRecognition;
    public final boolean improvedScreenCapture;
    public final List<UXCamOcclusion> occlusions;

    private UXConfig(Builder builder) {
        appKey = builder.appKey;
        multiSessionRecord = builder.multiSessionRecord;
        crashHandling = builder.crashHandling;
        automaticScreenNameTagging = builder.automaticScreenNameTagging;
        advancedGestureRecognition = builder.advancedGestureRecognition;
        improvedScreenCapture = builder.improvedScreenCapture;
        occlusions = builder.occlusions;
    }

    public static final class Builder {
        private final String appKey;
        private boolean multiSessionRecord = true;
        private boolean crashHandling = true;
        private boolean automaticScreenNameTagging = true;
        private boolean advancedGestureRecognition = true;
        private boolean improvedScreenCapture = false;
        private List<UXCamOcclusion> occlusions = new ArrayList<>();

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public Builder enableMultiSessionRecord(boolean value) { multiSessionRecord = value; return this; }
        public Builder enableCrashHandling(boolean value) { crashHandling = value; return this; }
        public Builder enableAutomaticScreenNameTagging(boolean value) { automaticScreenNameTagging = value; return this; }
        public Builder enableAdvancedGestureRecognition(boolean value) { advancedGestureRecognition = value; return this; }
        public Builder enableImprovedScreenCapture(boolean value) { improvedScreenCapture = value; return this; }
        public Builder occlusions(List<UXCamOcclusion> value) { occlusions = value; return this; }

        public UXConfig build() {
            return new UXConfig(this);
        }
    }
}
