/*
 * Turns system broadcasts into callbacks for a subclass. start registers one receiver for
 * connectivity changes and airplane-mode toggles on the given context, and stop unregisters it. In
 * between, each broadcast goes to exactly one of the three abstract methods. The registered flag,
 * guarded by the synchronized start and stop, makes a repeated call of either a no-op.
 */
package com.galvozo.controller.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Listens for connectivity and airplane-mode broadcasts between start and stop.
 */
public abstract class NetworkMonitor {

    private final Context context;
    /**
     * Tracks whether the receiver is registered, since unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
                // The airplane-mode broadcast carries the new setting in its "state" extra, and a
                // missing extra counts as off.
                if (intent.getBooleanExtra("state", false)) {
                    airplaneModeOn();
                } else {
                    airplaneModeOff();
                }
            } else {
                ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Any other action is a connectivity change, and the listener gets the active
                // network, which is null when there is none.
                onConnectivityChanged(cm == null ? null : cm.getActiveNetworkInfo());
            }
        }
    };

    public NetworkMonitor(Context context) {
        this.context = context;
    }

    public synchronized void start() {
        if (registered) return;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    public synchronized void stop() {
        if (!registered) return;
        context.unregisterReceiver(receiver);
        registered = false;
    }

    public abstract void onConnectivityChanged(NetworkInfo info);

    public abstract void airplaneModeOn();

    public abstract void airplaneModeOff();
}
