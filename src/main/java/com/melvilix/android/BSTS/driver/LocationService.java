/*
 * Runs as a started service that, once created with fine location permission, asks the GPS
 * provider for every update with no minimum time or distance, and posts each fix to the server on
 * a background task. Each fix reads the stored server address, school, driver, trip and secret key
 * afresh, so a trip id stored after the service starts is still the one sent. Updates stop when
 * the service is destroyed.
 */
package com.melvilix.android.BSTS.driver;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.melvilix.android.BSTS.driver.speed.IBaseGpsListener;
import com.melvilix.android.BSTS.driver.tmp.SpData;

/**
 * Started by HomeActivity: posts each GPS fix as the bus's position on the current trip.
 */
public class LocationService extends Service implements IBaseGpsListener {

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without fine location permission at creation no updates are requested for the life of
        // this service; only onCreate registers the listener, so granting it later changes
        // nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        SpData sp = new SpData(this);
        // The server address is reloaded on each fix so the URLs rebuilt by UpdateURLs point at
        // the address stored now.
        Procedures.FIXED_IP = sp.getIP();
        Procedures.UpdateURLs();
        String params = "";
        params += "school_id=" + Procedures.encode(sp.getSchoolId());
        params += "&driver_id=" + Procedures.encode(sp.getUserId());
        params += "&trip_id=" + Procedures.encode(sp.getTripId());
        params += "&latitude=" + location.getLatitude();
        params += "&longitude=" + location.getLongitude();
        // The driver id and secret key go to postRequest beside the query; the coordinates are
        // appended as plain doubles, so 24.75 becomes latitude=24.75.
        new UpdateLocationTask(sp.getUserId(), sp.getSecretKey()).execute(params);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onGpsStatusChanged(int event) {
    }

    /**
     * Static so a pending post holds no reference to the service; its result string is not read.
     */
    private static class UpdateLocationTask extends AsyncTask<String, String, String> {
        String driver_id, device_token;

        UpdateLocationTask(String driver_id, String device_token) {
            this.driver_id = driver_id;
            this.device_token = device_token;
        }

        @Override
        protected String doInBackground(String... params) {
            return new Procedures().postRequest(Procedures.UPDATE_ASSISTANT_LOCATION_URL + params[0], driver_id, device_token);
        }
    }
}
