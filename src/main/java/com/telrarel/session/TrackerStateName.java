package com.telrarel.session;

public enum TrackerStateName {
    Prepared,
    Started,

    /**
     * Paused is the state when the user explicitly chooses to pause the tracker.
     */
    Paused,

    /**
     * This happens as a result of exceptional circumstances such as the permission being revoked
     */
    ForcePaused,
    /**
     * Set from within the tracking states, separate from a pause the user chooses.
     */
    AutoPaused,
    Finished
}
