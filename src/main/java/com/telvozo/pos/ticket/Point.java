/*
 * Immutable latitude and longitude pair: both values are set in the constructor and there are no
 * setters.
 */
package com.telvozo.pos.ticket;

/**
 *
 * A point of a route
 */
public class Point {

    private double lat;
    private double lon;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public Point(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

}
