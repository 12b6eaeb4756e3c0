/*
 * Combines location updates and GPS status events in one listener type, so a single object can be
 * registered for both.
 */
package com.melvilix.android.BSTS.driver.speed;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/* Interface for GPS listener */
public interface IBaseGpsListener extends LocationListener, GpsStatus.Listener {

    void onLocationChanged(Location location);

    void onProviderDisabled(String provider);

    void onProviderEnabled(String provider);

    void onStatusChanged(String provider, int status, Bundle extras);

    void onGpsStatusChanged(int event);
}
