// Stand-in for a Google Play services API: the Maps SDK's GoogleMap (play-services-maps needs Google
// Play services and Google's map tiles). It keeps its markers, lines, camera, padding, settings and
// listeners, and its MapView draws them on a plain background (Web Mercator projection, 256 dp wide
// world at zoom 0). Touches work as on the SDK's map: a tap on a marker goes to the marker click
// listener (by default the marker's info window opens and the camera centres on it), elsewhere to
// the map click listener; a drag moves a draggable marker (marker drag listener) or pans the camera.
// Camera change and idle listeners run on the main thread after each camera move.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Map<Marker, RectF> drawnMarkers = new LinkedHashMap<>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;

    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;

    // touch state
    private float downX, downY, lastX, lastY;
    private boolean moved;
    private Marker dragged;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(apply(update));
    }

    /**
     * Jumps straight to the new camera, like moveCamera, where the SDK animates the move over
     * time.
     */
    public void animateCamera(CameraUpdate update) {
        setCamera(apply(update));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) marker.remove();
        for (Polyline polyline : new ArrayList<>(polylines)) polyline.remove();
        markers.clear();
        polylines.clear();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * This stub only keeps the flag. The SDK also draws the my-location layer and throws a
     * SecurityException without location permission, while this stub draws nothing and checks
     * nothing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.invalidate();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    // ---- camera and projection

    private void setCamera(CameraPosition position) {
        cameraPosition = position;
        view.invalidate();
        mainHandler.post(() -> {
            if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(position);
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        });
    }

    private CameraPosition apply(CameraUpdate update) {
        if (update.bounds == null) {
            float zoom = Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom;
            return CameraPosition.fromLatLngZoom(update.target, clampZoom(zoom));
        }
        LatLngBounds bounds = update.bounds;
        double west = worldX(bounds.southwest.longitude), east = worldX(bounds.northeast.longitude);
        double north = worldY(bounds.northeast.latitude), south = worldY(bounds.southwest.latitude);
        double width = areaWidth() - 2.0 * update.padding, height = areaHeight() - 2.0 * update.padding;
        double fit = Math.min(width / Math.max(east - west, 1e-12), height / Math.max(south - north, 1e-12));
        double zoom = Math.log(fit / worldSize(0)) / Math.log(2);
        LatLng centre = new LatLng(latitude((north + south) / 2), longitude((west + east) / 2));
        return CameraPosition.fromLatLngZoom(centre, clampZoom((float) zoom));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    // width and height of the map without its padding; the screen's size while the view has none
    private double areaWidth() {
        // The SDK throws an IllegalStateException for newLatLngBounds(bounds, padding) before the
        // map has a size. This stub measures the screen instead.
        int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, width - paddingLeft - paddingRight);
    }

    private double areaHeight() {
        int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
        return Math.max(1, height - paddingTop - paddingBottom);
    }

    private double worldSize(float zoom) {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private PointF toScreen(LatLng point) {
        double size = worldSize(cameraPosition.zoom);
        double dx = worldX(point.longitude) - worldX(cameraPosition.target.longitude);
        if (dx > 0.5) dx -= 1;
        if (dx < -0.5) dx += 1;
        double dy = worldY(point.latitude) - worldY(cameraPosition.target.latitude);
        return new PointF((float) (paddingLeft + areaWidth() / 2 + dx * size),
                (float) (paddingTop + areaHeight() / 2 + dy * size));
    }

    private LatLng fromScreen(float x, float y) {
        double size = worldSize(cameraPosition.zoom);
        double wx = worldX(cameraPosition.target.longitude) + (x - paddingLeft - areaWidth() / 2) / size;
        double wy = worldY(cameraPosition.target.latitude) + (y - paddingTop - areaHeight() / 2) / size;
        return new LatLng(latitude(Math.max(0, Math.min(1, wy))), longitude(wx));
    }

    // ---- drawing (MapView.onDraw)

    void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(232, 228, 216));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        polylines.removeIf(polyline -> !polyline.isVisible());
        for (Polyline polyline : polylines) {
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            PointF previous = null;
            for (LatLng point : polyline.getPoints()) {
                PointF p = toScreen(point);
                if (previous != null) canvas.drawLine(previous.x, previous.y, p.x, p.y, paint);
                previous = p;
            }
        }
        markers.removeIf(marker -> !marker.isVisible());
        drawnMarkers.clear();
        for (Marker marker : markers) {
            if (marker.getPosition() == null) continue;
            PointF p = toScreen(marker.getPosition());
            drawnMarkers.put(marker, marker.draw(canvas, p.x, p.y));
        }
    }

    // ---- touches (MapView.onTouchEvent)

    boolean onTouch(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // Only one finger is handled here, so there is no pinch or double-tap zoom, unlike the
        // SDK, whose zoom gestures follow UiSettings. Further pointers fall to default and return
        // false.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                Marker hit = markerAt(x, y);
                dragged = hit != null && hit.isDraggable() ? hit : null;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A marker drag starts here once the finger passes the touch slop. In the SDK, a
                // drag only starts after a long press on the marker.
                if (!moved && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    moved = true;
                    if (dragged != null && onMarkerDragListener != null) onMarkerDragListener.onMarkerDragStart(dragged);
                }
                if (moved && dragged != null) {
                    dragged.setPosition(fromScreen(x, y));
                    if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDrag(dragged);
                } else if (moved && uiSettings.isScrollGesturesEnabled()) {
                    cameraPosition = CameraPosition.fromLatLngZoom(
                            fromScreen(paddingLeft + (float) areaWidth() / 2 + lastX - x,
                                    paddingTop + (float) areaHeight() / 2 + lastY - y), cameraPosition.zoom);
                    view.invalidate();
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    click(x, y);
                } else if (dragged != null) {
                    if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDragEnd(dragged);
                } else if (uiSettings.isScrollGesturesEnabled()) {
                    setCamera(cameraPosition);
                }
                dragged = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragged = null;
                return true;
            default:
                return false;
        }
    }

    private Marker markerAt(float x, float y) {
        Marker top = null;
        for (Map.Entry<Marker, RectF> drawn : drawnMarkers.entrySet()) {
            if (drawn.getKey().isVisible() && drawn.getValue().contains(x, y)) top = drawn.getKey();
        }
        return top;
    }

    private void click(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null) {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                if (marker.getTitle() != null) marker.showInfoWindow();
                moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
            return;
        }
        for (Marker other : markers) if (other.isInfoWindowShown()) other.hideInfoWindow();
        if (onMapClickListener != null) onMapClickListener.onMapClick(fromScreen(x, y));
    }
}
