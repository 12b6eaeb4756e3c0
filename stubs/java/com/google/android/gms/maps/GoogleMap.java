/* Stand-in for Google Maps, which needs Google Play services and cannot run here; see the README. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/** A map with no tiles: it keeps its type and camera, and tells the camera listener of each move. */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraListener;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options.getPosition());
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update.position);
    }

    /** A drag of the map's view by dx, dy pixels: the target moves the other way, at the scale of the zoom. */
    void dragBy(float dx, float dy) {
        double degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom));
        LatLng t = camera.target;
        double lat = Math.max(-85, Math.min(85, t.latitude + dy * degreesPerPixel));
        moveCamera(new CameraPosition(new LatLng(lat, t.longitude - dx * degreesPerPixel), camera.zoom));
    }

    private void moveCamera(CameraPosition position) {
        camera = position;
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }
}
