/*
 * Holds the default LED patterns as three-element int arrays of colour, on time and off time,
 * which LedNotifier reads through getColor, getOnTime and getOffTime and passes to the builders'
 * setLights. The fields are protected and setPattern writes into an existing array, so a subclass
 * can change patterns in place. Patterns that set only a colour and an on time of 1 keep the off
 * time of 0 that new int[3] starts with.
 */
package com.milalia.eptt.android.common.ui.notification;

import android.graphics.Color;

public class LedPatterns {
    /**
     * All zeros: colour 0 with zero on and off times.
     */
    protected int[] offPattern = {0, 0, 0};

    /**
     * Refers to the same array as offPattern, so changing offPattern through setPattern also
     * changes idlePattern.
     */
    protected int[] idlePattern = this.offPattern;

    protected int[] errorPattern;
    protected int[] floorTakenPattern;
    protected int[] floorGrantedPattern;
    protected int[] floorIdleEmergencyPattern;
    protected int[] floorIdlePattern;
    protected int[] onlinePattern;
    protected int[] registeringPattern;
    protected int[] configPattern;
    protected int[] stoppedPattern;
    protected int[] provisionPattern;
    protected int[] networkOfflinePattern;
    protected int[] deregisterPattern;
    protected int[] pttPattern;
    protected int[] updatePattern;

    /**
     * Writes into the given array rather than replacing it, so every field referring to that array
     * sees the change; the array needs at least three elements.
     */
    protected void setPattern(int[] pattern, int color, int onMillis, int offMillis) {
        pattern[0] = color;
        pattern[1] = onMillis;
        pattern[2] = offMillis;
    }

    /**
     * Index 0 is the colour, 1 the on time and 2 the off time; shorter arrays throw
     * ArrayIndexOutOfBoundsException.
     */
    int getColor(int[] pattern) {
        return pattern[0];
    }

    int getOnTime(int[] pattern) {
        return pattern[1];
    }

    int getOffTime(int[] pattern) {
        return pattern[2];
    }

    /**
     * Each pattern gets its own array, so changing one with setPattern leaves the others alone
     * even when their values match, such as floorGrantedPattern and floorIdleEmergencyPattern.
     */
    public LedPatterns() {
        int[] pattern = new int[3];
        pattern[0] = Color.RED;
        pattern[1] = 1;
        this.errorPattern = pattern;
        pattern = new int[3];
        pattern[0] = Color.GREEN;
        pattern[1] = 125;
        pattern[2] = 125;
        this.floorTakenPattern = pattern;
        pattern = new int[3];
        pattern[0] = Color.RED;
        pattern[1] = 125;
        pattern[2] = 125;
        this.floorGrantedPattern = pattern;
        pattern = new int[3];
        pattern[0] = Color.RED;
        pattern[1] = 125;
        pattern[2] = 125;
        this.floorIdleEmergencyPattern = pattern;
        pattern = new int[3];
        pattern[0] = Color.GREEN;
        pattern[1] = 250;
        pattern[2] = 250;
        this.floorIdlePattern = pattern;
        pattern = new int[3];
        pattern[0] = Color.GREEN;
        pattern[1] = 1;
        this.onlinePattern = pattern;
        pattern = new int[3];
        pattern[0] = Color.GREEN;
        pattern[1] = 250;
        pattern[2] = 250;
        this.registeringPattern = pattern;
        pattern = new int[3];
        pattern[0] = Color.GREEN;
        pattern[1] = 750;
        pattern[2] = 250;
        this.configPattern = pattern;
        pattern = new int[3];
        pattern[0] = Color.RED;
        pattern[1] = 1;
        this.stoppedPattern = pattern;
        pattern = new int[3];
        pattern[0] = Color.GREEN;
        pattern[1] = 250;
        pattern[2] = 250;
        this.provisionPattern = pattern;
        pattern = new int[3];
        pattern[0] = Color.RED;
        pattern[1] = 1;
        this.networkOfflinePattern = pattern;
        pattern = new int[3];
        pattern[0] = Color.RED;
        pattern[1] = 1;
        this.deregisterPattern = pattern;
        pattern = new int[3];
        pattern[0] = Color.RED;
        pattern[1] = 250;
        pattern[2] = 250;
        this.pttPattern = pattern;
        pattern = new int[3];
        pattern[0] = Color.BLUE;
        pattern[1] = 1;
        this.updatePattern = pattern;
    }

}
