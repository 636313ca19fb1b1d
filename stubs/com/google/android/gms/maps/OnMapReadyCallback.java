// Stand-in for a Google Play services API: the Maps SDK's OnMapReadyCallback (play-services-maps
// needs Google Play services).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
