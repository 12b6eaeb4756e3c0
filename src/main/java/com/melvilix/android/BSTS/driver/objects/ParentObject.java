/*
 * Holds one parent's contact details as plain text fields with a getter and setter each and no
 * validation.
 */
package com.melvilix.android.BSTS.driver.objects;

/* A parent found by GetParents */
public class ParentObject {
    /**
     * Identifies the parent; nothing here checks that it is set or unique.
     */
    private String parentId;
    private String name;
    private String email;
    private String phone;
    /**
     * A second phone number kept apart from phone; either may be null when not set.
     */
    private String phone2;
    /**
     * Address is free text, with no coordinates stored alongside it.
     */
    private String address;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
