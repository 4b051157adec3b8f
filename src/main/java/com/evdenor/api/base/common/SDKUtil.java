/*
 * Turns raw GPS fields into display values. Status and hemisphere flags are cast from int
 * character codes. Date, time, latitude, longitude and altitude are decoded as US-ASCII from the
 * start of the given array, and latitude and longitude can be reformatted to degrees, minutes and
 * seconds.
 */
package com.evdenor.api.base.common;

import java.io.UnsupportedEncodingException;

public class SDKUtil {

    public static char getGpsStatus(int type) {
        char status;
        // The int is taken as a character code, so 78 gives 'N'.
        status = (char) type;
        return status;
    }

    public static char getGpsNSFlag(int type) {
        char NSflag;
        NSflag = (char) type;
        return NSflag;
    }

    public static char getGpsEWFlag(int type) {
        char EWflag;
        EWflag = (char) type;
        return EWflag;
    }

    public static String getGpsDateOrTime(byte[] paramByte) {
        String mGpsMessageGetTime = "";
        try {
            // Exactly 6 bytes are read, and a shorter array throws; a charset failure leaves the
            // empty string.
            mGpsMessageGetTime = new String(paramByte, 0, 6, "US-ASCII");
        } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
            localUnsupportedEncodingException.printStackTrace();
        }
        return mGpsMessageGetTime;
    }

    public static String getGpsLatitude(byte[] paramByte, boolean isDMS) {
        String LatitudeFormat = "";
        String mGpsMessageLatitude = "";
        try {
            mGpsMessageLatitude = new String(paramByte, 0, 9, "US-ASCII");
        } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
            localUnsupportedEncodingException.printStackTrace();
        }

        // Under US-ASCII each byte gives one character, so this test fails only when decoding
        // threw and left the empty string.
        if (isDMS && mGpsMessageLatitude.length() == 9) {
            // Worked example: "3112.3456" gives temp1 31, temp2 3112 for minute 12, and temp3 3456
            // from the digits after index 4, so second (int)(0.3456 * 60) = 20 and the result is
            // 31°12'20"; a non-digit in these spans throws NumberFormatException.
            int temp1 = Integer.parseInt(mGpsMessageLatitude.substring(0, 2));
            int temp2 = Integer.parseInt(mGpsMessageLatitude.substring(0, 4));
            int temp3 = Integer.parseInt(mGpsMessageLatitude.substring(5, 9));
            int mDegree = temp1;
            int mMinute = temp2 % 100 ;
            int mSecond = (int) ((double)temp3 / 10000 * 3600 /60);

            LatitudeFormat = mDegree + "°" + mMinute + "'" + mSecond + "\"";
        } else {
            LatitudeFormat = mGpsMessageLatitude;
        }

        return LatitudeFormat;
    }

    public static String getGpsLongitude(byte[] paramByte, boolean isDMS) {
        String LongitudeFormat = "";
        String mGpsMessageLatitude = "";
        try {
            mGpsMessageLatitude = new String(paramByte, 0, 10, "US-ASCII");
        } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
            localUnsupportedEncodingException.printStackTrace();
        }

        if (isDMS && mGpsMessageLatitude.length() == 10) {
            // Same scheme with a three-digit degree: "12134.5678" gives 121°34'34".
            int temp1 = Integer.parseInt(mGpsMessageLatitude.substring(0, 3));
            int temp2 = Integer.parseInt(mGpsMessageLatitude.substring(0, 5));
            int temp3 = Integer.parseInt(mGpsMessageLatitude.substring(6, 10));
            int mDegree = temp1;
            int mMinute = temp2 % 100;
            int mSecond = (int) ((double) temp3 / 10000 * 3600 / 60);

            LongitudeFormat = mDegree + "°" + mMinute + "'" + mSecond + "\"";
        } else {
            LongitudeFormat = mGpsMessageLatitude;
        }

        return LongitudeFormat;
    }

    public static String getGpsAltitude(byte[] paramByte) {
        String mGpsMessageAltitude = "";
        try {
            // Seven bytes are returned as text with no reformatting.
            mGpsMessageAltitude = new String(paramByte, 0, 7, "US-ASCII");
        } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
            localUnsupportedEncodingException.printStackTrace();
        }
        return mGpsMessageAltitude;
    }

}
