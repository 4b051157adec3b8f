/*
 * Holds a version number and an array of named location results.
 */
package com.milalia.eptt.core.common;

public class LocationManagerResponse {
    public int version;
    public NamedLocationInfo[] results;
}
