// Stand-in for Google Maps (a renderer that needs Google Play services, absent here); see README.md.
package com.google.android.gms.maps;

// This map draws no controls, so there is nothing to turn on or off.
public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
