/*
 * Holds one child record as plain fields with a getter and setter for each and no checks or logic;
 * every field starts null or false until set.
 */
package com.melvilix.android.BSTS.driver.adapters;

/* A parent's child, as the parent API's GetStudents gives it */
public class ChildObject {
    /**
     * Identifies the child; parentId links it to the owning parent record.
     */
    private String id;
    private String parentId;
    private String name;
    private String phone;
    private String areaId;
    /**
     * A second area id kept beside areaId; neither is checked against the other.
     */
    private String areaIdSecond;
    private String gradeId;
    private String email;
    /**
     * Latitude and longitude are held as text, unlike StudentObject's doubles, so a caller must
     * parse them before placing a map marker.
     */
    private String lat;
    private String lon;
    private String address;
    /**
     * Gender is free text with no fixed set of values here.
     */
    private String gender;
    /**
     * Morning and evening are independent flags, so a child can be marked for both, one or neither
     * period type.
     */
    private boolean morning;
    private boolean evening;
    /**
     * An image address as received; nothing here loads or checks it.
     */
    private String imageUrl;

    public String getId() {
        return id;
    }

    /**
     * Setters accept null and any text, including empty strings.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getAreaIdSecond() {
        return areaIdSecond;
    }

    public void setAreaIdSecond(String areaIdSecond) {
        this.areaIdSecond = areaIdSecond;
    }

    public String getGradeId() {
        return gradeId;
    }

    public void setGradeId(String gradeId) {
        this.gradeId = gradeId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isMorning() {
        return morning;
    }

    public void setMorning(boolean morning) {
        this.morning = morning;
    }

    public boolean isEvening() {
        return evening;
    }

    public void setEvening(boolean evening) {
        this.evening = evening;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
