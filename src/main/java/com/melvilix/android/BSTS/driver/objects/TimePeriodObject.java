/*
 * Holds one period's id, display fields, trip id and vehicle number as plain accessors for the
 * home list and the trip map.
 */
package com.melvilix.android.BSTS.driver.objects;

/* One of the driver's trip periods, as GetTimePeriod gives it */
public class TimePeriodObject {
    private String id;
    /**
     * time, name and type are shown as text, such as 06:30 - 07:30 and Morning in a home list row.
     */
    private String time;
    private String name;
    private String type;
    /**
     * The trip id and vehicle number are written to preferences by MapActivity when this period's
     * map opens.
     */
    private String tripId;
    private String vehicleNo;
    private int bus_assistant_id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    public void setBus_assistant_id(int bus_assistant_id) {
        this.bus_assistant_id = bus_assistant_id;
    }
}
