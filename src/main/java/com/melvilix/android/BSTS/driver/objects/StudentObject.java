/*
 * Holds one student's id, name, home coordinates and an attendance flag, all plain fields with
 * accessors.
 */
package com.melvilix.android.BSTS.driver.objects;

/* A student of the current trip, with the home position and the attendance mark */
public class StudentObject {
    private String id;
    private String name;
    /**
     * Filled from the server's latitude and longitude and used as a map marker position; unset
     * coordinates stay 0.0.
     */
    private double lat;
    private double lon;
    /**
     * Starts false, so a student counts as absent until marked.
     */
    private boolean present;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }
}
