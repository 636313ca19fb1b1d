// Stand-in for a Google Play services API: fused location's FusedLocationProviderClient
// (play-services-location needs Google Play services). It reports the device position from
// Android's LocationManager: the newest last known location of the GPS and network providers, and
// their updates (GPS and network for high accuracy, network otherwise). Without the location
// permission the tasks fail with the SecurityException.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private List<String> providers(boolean withGps) {
        List<String> providers = new ArrayList<>();
        List<String> all = locationManager.getAllProviders();
        if (withGps && all.contains(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
        if (all.contains(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }

    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : providers(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        try {
            for (String provider : providers(request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                // The fastest interval is passed as the minimum time and the request's interval is
                // ignored, unlike fused location, which aims updates at the interval. A null
                // looper means the main looper here, not the calling thread's as in the SDK.
                locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener,
                        looper != null ? looper : Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            locationManager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
