// Stand-in for Google Maps (a renderer that needs Google Play services, absent here); see README.md.
// The panorama is shown as the text of the position it is set to.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanorama {
    final TextView view;

    StreetViewPanorama(TextView view) {
        this.view = view;
    }

    public void setPosition(LatLng position) {
        view.setText(position.latitude + ", " + position.longitude);
    }
}
