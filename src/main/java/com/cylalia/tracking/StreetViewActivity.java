/*
 * Opens a Street View panorama at the point given by the "latitude" and "longitude" string extras.
 * The panorama fragment fills the screen and is moved there once it is ready.
 */
package com.cylalia.tracking;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

public class StreetViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The coordinates are parsed up front, so a missing extra throws NullPointerException and
        // a non-numeric one throws NumberFormatException, both before anything is shown.
        final LatLng position = new LatLng(Double.parseDouble(getIntent().getStringExtra("latitude")),
                Double.parseDouble(getIntent().getStringExtra("longitude")));
        SupportStreetViewPanoramaFragment fragment = new SupportStreetViewPanoramaFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        fragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
            @Override
            public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
                panorama.setPosition(position);
            }
        });
    }
}
