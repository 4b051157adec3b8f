/*
 * Plain data holder for device and client details, with every field public and clientId starting
 * null.
 */
package com.milalia.eptt.core.common;

public final class PlatformInfo {
    public int platformId;
    public String make;
    public String model;
    public String brand;
    public int softwareVersion;
    public String os;
    public String osVer;
    public boolean locationOsDriven = false;
    public String clientId = null;
}
