// Stand-in for the UXCam SDK (not served here): an occlusion setting, what to hide on which screens.
package com.uxcam;

import java.util.List;
import java.util.Objects;

/**
 * Equality and hash cover all five fields, so a hash set keeps an equal setting once and any equal
 * copy removes it.
 */
public final class UXCamOcclusion {
    /** blur, overlay or occludeAllTextFields */
    public final String type;
    public final List<String> screens;
    public final boolean excludeMentionedScreens;
    public final boolean hideGestures;
    public final int blurRadius;

    public UXCamOcclusion(String type, List<String> screens, boolean excludeMentionedScreens, boolean hideGestures, int blurRadius) {
        this.type = type;
        this.screens = screens;
        this.excludeMentionedScreens = excludeMentionedScreens;
        this.hideGestures = hideGestures;
        this.blurRadius = blurRadius;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UXCamOcclusion)) return false;
        UXCamOcclusion other = (UXCamOcclusion) o;
        return type.equals(other.type) && screens.equals(other.screens) && excludeMentionedScreens == other.excludeMentionedScreens
                && hideGestures == other.hideGestures && blurRadius == other.blurRadius;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, screens, excludeMentionedScreens, hideGestures, blurRadius);
    }
}
