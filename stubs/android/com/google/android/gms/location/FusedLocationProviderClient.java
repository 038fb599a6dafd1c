// Stand-in for Google Play services' fused location (a device service): hands on Android's last GPS fix.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }
}
