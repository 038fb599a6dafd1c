// Stand-in for Google Maps (a renderer that needs Google Play services, absent here); see README.md.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
