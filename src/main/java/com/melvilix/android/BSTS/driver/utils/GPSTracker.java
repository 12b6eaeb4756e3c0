/*
 * Reads a last known position once, in the constructor, and answers from that single stored
 * Location afterwards; the coordinate getters return 0 when none was found.
 */
package com.melvilix.android.BSTS.driver.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

/* The device's last known position from the GPS provider, else the network provider.
   Its callers read it at once, so it registers no listener that would outlive them. */
public class GPSTracker {

    private Location location;

    public GPSTracker(Context context) {
        LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // && binds tighter than ||, so this returns when there is no location manager or when
        // neither fine nor coarse permission is granted; either one is enough to go on.
        if (lm == null || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // GPS is tried first; the network provider is asked only if GPS is off or has no
            // stored fix.
            if (location == null && lm.isProviderEnabled(provider)) {
                location = lm.getLastKnownLocation(provider);
            }
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public Location getLocation() {
        return location;
    }

    public double getLatitude() {
        // 0 stands in for a missing fix; canGetLocation tells that apart from a real 0 reading.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }
}
