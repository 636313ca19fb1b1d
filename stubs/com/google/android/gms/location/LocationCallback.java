// Stand-in for a Google Play services API: fused location's LocationCallback
// (play-services-location needs Google Play services).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
