// Stand-in for Google Maps (a renderer that needs Google Play services, absent here); see README.md.
// A marker is shown as its view: the icon above the title; the info window, as a white background.
package com.google.android.gms.maps.model;

import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

public final class Marker {
    private final TextView view;
    private LatLng position;
    private float rotation;
    private boolean flat, infoWindowShown;
    private String title;
    private Object tag;

    public Marker(TextView view, MarkerOptions options) {
        this.view = view;
        position = options.position;
        rotation = options.rotation;
        flat = options.flat;
        setIcon(options.icon);
        setTitle(options.title);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.requestLayout();
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Only stored; the view is not turned, unlike Google Maps, which rotates the drawn marker.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setIcon(BitmapDescriptor icon) {
        view.setCompoundDrawablesWithIntrinsicBounds(null, icon == null || icon.bitmap == null ? null
                : new BitmapDrawable(view.getResources(), icon.bitmap), null, null);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        view.setText(title);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Google Maps opens an info window here; this stub only whitens the view's background.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
        view.setBackgroundColor(0xFFFFFFFF);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
