// Stand-in for a Google Play services API: the Maps SDK's Polyline (play-services-maps needs Google
// Play services): a line on the stand-in map (GoogleMap.addPolyline), drawn by its MapView.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final View mapView;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private boolean visible = true;

    /** Made by the stand-in GoogleMap, which shows it in mapView. */
    public Polyline(PolylineOptions options, View mapView) {
        this.mapView = mapView;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        visible = false;
        mapView.invalidate();
    }
}
