/*
 * Carries a named event and its React Native map; createIntent puts the whole object as a
 * Serializable extra under INTENT_MAP_KEY in an intent whose action is INTENT_IDENTIFIER, which
 * GPSLocationService sends as a local broadcast.
 */
package com.telrarel;

import android.content.Intent;

import com.facebook.react.bridge.WritableMap;

import java.io.Serializable;

public class GPSServiceEvent implements Serializable {

    static String INTENT_IDENTIFIER = "relive-service-event";
    static String INTENT_MAP_KEY = "relive-service-data";

    private String type;
    private WritableMap data;

    GPSServiceEvent(String type, WritableMap data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return this.type;
    }

    public WritableMap getWritableMap() {
        return this.data;
    }

    public Intent createIntent() {
        Intent intent = new Intent(GPSServiceEvent.INTENT_IDENTIFIER);
        intent.putExtra(GPSServiceEvent.INTENT_MAP_KEY, this);
        return intent;
    }
}
