/*
 * Holds a location fix as integer fields, with a bit mask telling which of them hold valid values,
 * and exports it as CSV.
 */
package com.milalia.eptt.core.common;

public class LocationInfo {

    /**
     * These flags are OR-ed into valid; for example 0x0003 means latitude and longitude are set.
     */
    public static int IS_VALID_LATITUDE = 0x0001;
    public static int IS_VALID_LONGITUDE = 0x0002;
    public static int IS_VALID_ALTITUDE = 0x0004;
    public static int IS_VALID_HEADING = 0x0008;
    public static int IS_VALID_SPEED = 0x0010;
    public static int IS_VALID_ACCURACY = 0x0020;

    public int valid;
    public int longitude;
    public int latitude;
    public int altitude;
    public int heading;
    public int speed;
    public int accuracy;
    public int timestamp = 0;

    /**
     * Writes valid, then longitude before latitude, then altitude, heading, speed and accuracy;
     * timestamp is left out.
     */
    public String getCsvString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(valid));
        sb.append(",");
        sb.append(Integer.toString(longitude));
        sb.append(",");
        sb.append(Integer.toString(latitude));
        sb.append(",");
        sb.append(Integer.toString(altitude));
        sb.append(",");
        sb.append(Integer.toString(heading));
        sb.append(",");
        sb.append(Integer.toString(speed));
        sb.append(",");
        sb.append(Integer.toString(accuracy));
        return sb.toString();
    }

}
