// Stand-in for a Google Play services API: the Maps SDK's MapsInitializer (play-services-maps needs
// Google Play services). The stand-in map needs no set-up: it answers success (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
