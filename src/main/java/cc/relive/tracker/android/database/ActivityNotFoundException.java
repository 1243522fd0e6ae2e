package cc.relive.tracker.android.database;

/**
 * This means there was no activity that was found by id.
 */
public class ActivityNotFoundException extends Exception {
}
