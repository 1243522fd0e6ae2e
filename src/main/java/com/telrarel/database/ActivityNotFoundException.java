/*
 * Signals that no activity row matched a given activity id.
 */
package com.telrarel.database;

public class ActivityNotFoundException extends Exception {}
