/*
 * Lets the user pick a map position and returns it to the activity that started this one. The map
 * loads asynchronously. onMapReady sets the hybrid type and places a marker at the GPS fix, or
 * asks for location permission first. onRequestPermissionsResult re-runs onMapReady once
 * permission is granted. After that, every camera move drags the marker to the camera target. The
 * choose button reads the marker's position into the result intent and finishes. The mMap and
 * marker fields are shared by all callbacks and stay null until the map and a GPS fix exist.
 */
package com.melvilix.android.BSTS.driver.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.utils.GPSTracker;
import com.melvilix.android.BSTS.driver.utils.LanguageUtil;
import com.melvilix.android.BSTS.driver.utils.MyContextWrapper;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * Callers start this for a result; on success they get RESULT_OK with string extras "Lat" and
 * "Lon".
 */
public class SelectLocationActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener {
    /**
     * Null until onMapReady runs, which is why each map-type button checks it before use.
     */
    private GoogleMap mMap;
    /**
     * Set only in onMapReady after a GPS fix; from then on onCameraChange keeps it at the camera
     * target, so the chosen point is the screen centre.
     */
    private Marker marker;
    private Button chooseBtn;
    private FloatingActionButton MAP_HYBRIDBtn;
    private FloatingActionButton MAP_SATELLITEBtn;
    private FloatingActionButton MAP_TERRAINBtn;
    private FloatingActionButton MAP_NormalBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);

        // The stored IP is loaded into Procedures before UpdateURLs runs, the same order the other
        // activities use.
        Procedures.FIXED_IP = new SpData(this).getIP();
        Procedures.UpdateURLs();

        new Procedures().setBarMainTitle(this,getString(R.string.select_location) , false);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.locationMapSelectLocationActivity);
        // onMapReady is called later on the main thread; until then mMap stays null.
        mapFragment.getMapAsync(this);

        uiInit();
    }

    private void uiInit() {
        chooseBtn = findViewById(R.id.chooseLocationBtnSelectLocationActivity);
        chooseBtn.setTypeface(new Procedures().getFont(this));

        chooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No marker yet (no map, no location permission or no GPS fix): nothing to choose
                if (marker == null)
                    return;
                Intent intent = new Intent();
                // The double becomes text by concatenation, e.g. a latitude of 31.9539 is sent as
                // "31.9539", so the receiver has to parse it back.
                intent.putExtra("Lat" , "" + marker.getPosition().latitude);
                intent.putExtra("Lon" , "" + marker.getPosition().longitude);
                // setResult must come before finish() for the caller's onActivityResult to see
                // RESULT_OK and the extras.
                setResult(RESULT_OK,intent);
                finish();
            }
        });


        MAP_HYBRIDBtn = findViewById(R.id.MAP_HYBRIDBtnFABLocationActivity);
        MAP_HYBRIDBtn.setLabelText(getString(R.string.MAP_HYBRID));
        MAP_HYBRIDBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the map is ready is silently ignored.
                if (null != mMap)
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        });

        MAP_SATELLITEBtn = findViewById(R.id.MAP_SATELLITEBtnFABLocationActivity);
        MAP_SATELLITEBtn.setLabelText(getString(R.string.MAP_SATELLITE));
        MAP_SATELLITEBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mMap)
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        });

        MAP_TERRAINBtn = findViewById(R.id.MAP_TERRAINBtnFABLocationActivity);
        MAP_TERRAINBtn.setLabelText(getString(R.string.MAP_TERRAIN));
        MAP_TERRAINBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mMap)
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        });

        MAP_NormalBtn = findViewById(R.id.MAP_NormalBtnFABLocationActivity);
        MAP_NormalBtn.setLabelText(getString(R.string.MAP_Normal));
        MAP_NormalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mMap)
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before onCreate, makes every getString call in this
        // activity use the locale chosen by LanguageUtil.
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
    }

    /**
     * Needs both mMap and marker to be non-null; it is only called right after the marker is
     * added. Zoom 15 is a street-level view.
     */
    private void updateCamera() {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (null != mMap)
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // This call is not null-guarded, unlike the line above. It lets onCameraChange move the
        // marker while the user pans.
        mMap.setOnCameraChangeListener(this);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            GPSTracker gpsTracker = new GPSTracker(this);
            if (gpsTracker.canGetLocation()) {
                // setMyLocationEnabled requires the fine-location permission, which the enclosing
                // check has just confirmed.
                mMap.setMyLocationEnabled(true);
                marker = mMap.addMarker(new MarkerOptions().title("")
                        .position(new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude())));
                updateCamera();
            } else {
                Toast.makeText(this, "Please enable GPS", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Only the permission request happens on this path; the marker is placed once it is
            // granted, in onRequestPermissionsResult.
            Procedures.requestPermissions(this);
        }
    }

    /**
     * Ignores requestCode; any result whose first entry is granted re-runs onMapReady, provided
     * the map is already ready.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mMap != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            onMapReady(mMap);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The camera target is the point at the centre of the visible map.
        LatLng latLng=cameraPosition.target;
        // The marker only exists once a GPS location was obtained
        if (marker != null)
            marker.setPosition(latLng);
    }
}
