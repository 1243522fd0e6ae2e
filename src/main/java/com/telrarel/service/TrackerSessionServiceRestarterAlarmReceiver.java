/*
 * Relays an alarm broadcast into a start request for the tracker session service, passing along
 * whether it counts as a restart.
 */
package com.telrarel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TrackerSessionServiceRestarterAlarmReceiver extends BroadcastReceiver
{
    public static String RESTART_KEY = "RESTART";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TrackerSessionServiceRestarterAlarmReceiver.class.getSimpleName(), "Received alarm signal!");
        Intent i = new Intent(context, TrackerSessionService.class);
        // The restart flag defaults to false when the incoming intent lacks it.
        i.putExtra(RESTART_KEY, intent.getBooleanExtra(RESTART_KEY, false));
        context.startService(i);
    }
}
