// Stand-in for Google Maps (a renderer that needs Google Play services, absent here); see README.md.
// It keeps the state the app sets and shows each marker as a plain view (icon and title) placed by a flat
// projection of the camera: 256 * 2^zoom pixels span 360 degrees.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType;
    private boolean trafficEnabled;
    private float maxZoom = 21;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(Context context) {
        view = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    LatLng position = ((Marker) child.getTag()).getPosition();
                    int x = (int) ((position.longitude - camera.target.longitude) * scale() + getWidth() / 2.0);
                    int y = (int) ((camera.target.latitude - position.latitude) * scale() + getHeight() / 2.0);
                    int width = child.getMeasuredWidth(), height = child.getMeasuredHeight();
                    child.layout(x - width / 2, y - height / 2, x + width - width / 2, y + height - height / 2);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && mapClickListener != null) {
                    mapClickListener.onMapClick(new LatLng(
                            camera.target.latitude - (event.getY() - getHeight() / 2.0) / scale(),
                            camera.target.longitude + (event.getX() - getWidth() / 2.0) / scale()));
                }
                return true;
            }
        };
        setMapType(MAP_TYPE_NORMAL);
    }

    private double scale() {
        return 256 * Math.pow(2, camera.zoom) / 360;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.setBackgroundColor(mapType == MAP_TYPE_HYBRID ? 0xFF3E5F3A : 0xFFF2EFE6);
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // no device location on this map
    }

    public void setMaxZoomPreference(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            camera = new CameraPosition(update.position.target, Math.min(update.position.zoom, maxZoom));
        } else {
            LatLngBounds bounds = update.bounds;
            double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                    bounds.northeast.longitude - bounds.southwest.longitude);
            // The real map throws IllegalStateException for a bounds update before layout. Here, a
            // view with no size just counts as one pixel.
            double pixels = Math.max(1, Math.min(view.getWidth(), view.getHeight()) - 2 * update.padding);
            double zoom = Math.log(pixels / span * 360 / 256) / Math.log(2);
            camera = new CameraPosition(new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
                    (bounds.northeast.longitude + bounds.southwest.longitude) / 2), (float) Math.max(0, Math.min(zoom, maxZoom)));
        }
        view.requestLayout();
    }

    public void animateCamera(CameraUpdate update) {
        // Moves the camera at once, whereas the real map animates it over a short time.
        moveCamera(update);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        // Calls back at once, inside this call; the real map calls back later, once rendering has
        // finished.
        callback.onMapLoaded();
    }

    public Marker addMarker(MarkerOptions options) {
        TextView label = new TextView(view.getContext());
        label.setGravity(Gravity.CENTER);
        label.setTextColor(0xFF000000);
        final Marker marker = new Marker(label, options);
        label.setTag(marker);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    // The listener's result is ignored here. When the listener returns false, the
                    // real map opens the info window and centres the camera on the marker.
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        view.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return marker;
    }
}
