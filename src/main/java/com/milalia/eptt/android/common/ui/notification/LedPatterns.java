package com.milalia.eptt.android.common.ui.notification;

/**
 * Each pattern is {ARGB color, on ms, off ms}; an on time of 1 with off 0 reads as steady.
 */
public class LedPatterns {
    protected int[] offPattern = {0, 0, 0};

    /**
     * Shares the off array, so setPattern on either one changes both.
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
     * Writes in place, so every holder of the same array sees the change.
     */
    protected void setPattern(int[] pattern, int color, int onMillis, int offMillis) {
        pattern[0] = color;
        pattern[1] = onMillis;
        pattern[2] = offMillis;
    }

    int getColor(int[] pattern) {
        return pattern[0];
    }

    int getOnTime(int[] pattern) {
        return pattern[1];
    }

    int getOffTime(int[] pattern) {
        return pattern[2];
    }

    public LedPatterns() {
        int[] iArr = new int[3];
        iArr[0] = -65536;
        iArr[1] = 1;
        this.errorPattern = iArr;
        iArr = new int[3];
        iArr[0] = -16711936;
        iArr[1] = 125;
        // Example: 125 on and 125 off gives a 4 Hz blink.
        iArr[2] = 125;
        this.floorTakenPattern = iArr;
        iArr = new int[3];
        iArr[0] = -65536;
        iArr[1] = 125;
        iArr[2] = 125;
        this.floorGrantedPattern = iArr;
        iArr = new int[3];
        iArr[0] = -65536;
        iArr[1] = 125;
        iArr[2] = 125;
        this.floorIdleEmergencyPattern = iArr;
        iArr = new int[3];
        iArr[0] = -16711936;
        iArr[1] = 250;
        iArr[2] = 250;
        this.floorIdlePattern = iArr;
        iArr = new int[3];
        iArr[0] = -16711936;
        iArr[1] = 1;
        this.onlinePattern = iArr;
        iArr = new int[3];
        iArr[0] = -16711936;
        iArr[1] = 250;
        iArr[2] = 250;
        this.registeringPattern = iArr;
        iArr = new int[3];
        iArr[0] = -16711936;
        iArr[1] = 750;
        iArr[2] = 250;
        this.configPattern = iArr;
        iArr = new int[3];
        iArr[0] = -65536;
        iArr[1] = 1;
        this.stoppedPattern = iArr;
        iArr = new int[3];
        iArr[0] = -16711936;
        iArr[1] = 250;
        iArr[2] = 250;
        this.provisionPattern = iArr;
        iArr = new int[3];
        iArr[0] = -65536;
        iArr[1] = 1;
        this.networkOfflinePattern = iArr;
        iArr = new int[3];
        iArr[0] = -65536;
        iArr[1] = 1;
        this.deregisterPattern = iArr;
        iArr = new int[3];
        iArr[0] = -65536;
        iArr[1] = 250;
        iArr[2] = 250;
        this.pttPattern = iArr;
        iArr = new int[3];
        iArr[0] = -16776961;
        iArr[1] = 1;
        this.updatePattern = iArr;
    }

}
