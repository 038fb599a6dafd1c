// Replacement for com.treebo.internetavailabilitychecker (not served): watches Android's connectivity
// broadcasts and tells the listeners when the connection comes or goes.
package com.treebo.internetavailabilitychecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class InternetAvailabilityChecker {
    private static InternetAvailabilityChecker instance;
    private final List<InternetConnectivityListener> listeners = new ArrayList<>();
    private final Context context;
    private final ConnectivityManager manager;
    private boolean connected;

    private InternetAvailabilityChecker(Context context) {
        this.context = context;
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connected = isConnected();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (connected != isConnected()) {
                    connected = !connected;
                    for (InternetConnectivityListener listener : new ArrayList<>(listeners)) {
                        listener.onInternetConnectivityChanged(connected);
                    }
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private boolean isConnected() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void init(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new InternetAvailabilityChecker(context.getApplicationContext());
        }
    }

    /**
     * Returns null before init, whereas the library throws IllegalStateException.
     */
    public static InternetAvailabilityChecker getInstance() {
        return instance;
    }

    public void addInternetConnectivityListener(InternetConnectivityListener listener) {
        listeners.add(listener);
    }

    public void removeInternetConnectivityChangeListener(InternetConnectivityListener listener) {
        listeners.remove(listener);
    }
}
