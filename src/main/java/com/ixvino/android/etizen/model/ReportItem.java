/*
 * Holds one report's id, title, message, coordinates and area id. Each field has a setter, and all
 * but the area id have a getter. Title and message start as empty strings and the numbers start at
 * 0.
 */
package com.ixvino.android.etizen.model;

/**
 * One report as the main map shows it.
 */
public class ReportItem {
    /**
     * Stays 0 until setId is called.
     */
    private long id;
    private String title = "";
    private String message = "";
    private double latitude;
    private double longitude;
    private long areaId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }
}
