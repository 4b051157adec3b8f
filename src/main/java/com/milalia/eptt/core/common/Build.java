/*
 * Holds the version string and build number as constants.
 */
package com.milalia.eptt.core.common;

public class Build {
	public static final String VERSION = "2.9.7";
	public static final int BUILD_NUM = 1332;
}
