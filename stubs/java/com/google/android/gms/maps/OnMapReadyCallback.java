/* Stand-in for Google Maps, which needs Google Play services and cannot run here; see the README. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
