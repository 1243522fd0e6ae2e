/*
 * Names the session states, persisted per activity and sent to the app.
 */
package cc.relive.tracker.android.session;

public enum TrackerStateName {
    Prepared,
    Started,
    Paused,
    ForcePaused,
    AutoPaused,
    Finished,
}
