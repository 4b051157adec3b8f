/*
 * Parses and compares dotted numeric version strings.
 */
package com.milalia.eptt.android.service;

public class VersionUtils {
	
	/**
	 * Splits on dots and parses each part, so "1.2.10" gives [1, 2, 10]. Null gives null, and a
	 * non-numeric or empty part throws NumberFormatException.
	 */
	public static final int[] parseVersion(String version) {
          String[] comps;
          int[] array;
          int ndx;

          if (version != null) {
        	  comps = version.split("\\.");
          } else {
        	  comps = null;
          }
          if (comps != null) {
        	  array = new int[comps.length];
        	  for (ndx = 0; ndx < comps.length; ndx++) {
        		  array[ndx] = Integer.parseInt(comps[ndx]);
        	  }
          } else {
        	  array = null;
          }
          return array;
    }
	
	/**
	 * Versions of equal length are compared part by part and give -1, 0 or 1, so "1.10" against
	 * "1.9" gives 1. A null side sorts lower, with A checked first, so two nulls give -1.
	 * Different lengths decide by length alone, so "2.0" against "1.0.0" gives -1.
	 */
	public static final int compareVersions(String versionA, String versionB) {
			int[] verA_array = parseVersion(versionA);
	        int[] verB_array = parseVersion(versionB);
	        int result;
	        int ndx;
	        
	        if (verA_array != null && verB_array != null && verA_array.length == verB_array.length) {
	        	result = 0;
	        	for (ndx = 0; ndx < verA_array.length; ndx++) {
	        		result = verA_array[ndx] - verB_array[ndx];
	        		if (result > 0) {
	        			result = 1;
	        			break;
	        		} else if (result < 0) {
	        			result = -1;
	        			break;
	        		}
	        	}
	        } else if (verA_array == null || verB_array == null) {
	        	if (verA_array == null) {
	        		result = -1;
	        	} else {
	        		result = 1;
	        	}
	        } else {
	        	result = verA_array.length - verB_array.length;
	        }
	        return result;
	}
	
	/**
	 * For example, "1.2" and 3 give "1.2.3".
	 */
	public static final String appendVersionComponent(String version, int value) {
		return version + "." + value;
	}
}
