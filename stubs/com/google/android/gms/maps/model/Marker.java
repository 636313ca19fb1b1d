// Stand-in for a Google Play services API: the Maps SDK's Marker (play-services-maps needs Google
// Play services): a marker on the stand-in map (GoogleMap.addMarker). It draws itself, and its
// title in a box above it while its info window is shown.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class Marker {
    private final View mapView;
    private LatLng position;
    private final float anchorU;
    private final float anchorV;
    private BitmapDescriptor icon;
    private final boolean draggable;
    private String title;
    private Object tag;
    private boolean infoWindowShown;
    private boolean visible = true;

    /** Made by the stand-in GoogleMap, which shows it in mapView. */
    public Marker(MarkerOptions options, View mapView) {
        this.mapView = mapView;
        position = options.position;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        icon = options.icon;
        draggable = options.draggable;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
        mapView.invalidate();
    }

    public void setIcon(BitmapDescriptor descriptor) {
        icon = descriptor;
        mapView.invalidate();
    }

    public boolean isDraggable() {
        return draggable;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        mapView.invalidate();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        mapView.invalidate();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        mapView.invalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Unlike the SDK, where remove takes the marker off the map, this only clears its visible flag
     * and redraws the map.
     */
    public void remove() {
        visible = false;
        mapView.invalidate();
    }

    /** Draws the marker with its anchor at (x, y); returns the area it covers, for taps. */
    public RectF draw(Canvas canvas, float x, float y) {
        float density = mapView.getResources().getDisplayMetrics().density;
        Bitmap bitmap = icon == null ? null : icon.bitmap(mapView.getResources());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF area;
        if (bitmap == null) {
            // A red circle stands in for the SDK's default pin, and the anchor is ignored here.
            float radius = 12 * density;
            area = new RectF(x - radius, y - 2 * radius, x + radius, y);
            paint.setColor(Color.RED);
            canvas.drawCircle(x, y - radius, radius, paint);
        } else {
            float left = x - anchorU * bitmap.getWidth();
            float top = y - anchorV * bitmap.getHeight();
            area = new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
            canvas.drawBitmap(bitmap, left, top, paint);
        }
        if (infoWindowShown && title != null) {
            paint.setTextSize(14 * density);
            float pad = 6 * density;
            float width = paint.measureText(title) + 2 * pad;
            RectF box = new RectF(area.centerX() - width / 2, area.top - paint.getTextSize() - 3 * pad,
                    area.centerX() + width / 2, area.top - pad);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(box, pad, pad, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(title, box.left + pad, box.bottom - pad - paint.descent(), paint);
        }
        return area;
    }
}
