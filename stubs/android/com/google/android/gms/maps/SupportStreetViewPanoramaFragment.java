// Stand-in for Google Maps (a renderer that needs Google Play services, absent here); see README.md.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportStreetViewPanoramaFragment extends Fragment {
    private StreetViewPanorama panorama;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panorama = new StreetViewPanorama(new TextView(inflater.getContext()));
        return panorama.view;
    }

    public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Passes null if the view isn't created yet; the real fragment waits for the
                // panorama.
                callback.onStreetViewPanoramaReady(panorama);
            }
        });
    }
}
