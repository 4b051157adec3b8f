/*
 * Holds a fixed LCT enabled flag with sample and report periods, logged once at construction. The
 * getters return the values exactly as passed, since none are validated or changed.
 */
package app.floor.proto;

import app.ptt.network.DebugLog;

/**
 * LCT settings.
 */
public class LctSettings {

    private boolean enabled;
    private int samplePeriod;
    private int reportPeriod;

    /**
     * Constructor
     */
    public LctSettings(boolean enabled, int samplePeriod, int reportPeriod)
    {
        // The log line is written before the fields are assigned and uses the constructor
        // arguments.
        DebugLog.debug1(8, "LCT", " new, enabled: " + enabled +
                ", samplePeriod:" + Integer.toString(samplePeriod) +
                " reportPeriod:" + Integer.toString(reportPeriod));
        this.enabled = enabled;
        this.samplePeriod = samplePeriod;
        this.reportPeriod =reportPeriod;
    }

    /**
     * Report Period getter
     *
     */
    public int getReportPeriod() {
        return reportPeriod;
    }

    /**
     * Sample Period getter
     *
     */
    public int getSamplePeriod() {
        return samplePeriod;
    }

    /**
     * Return enabled flag.
     *
     */
    public boolean isEnabled() {
        return enabled;
    }

}
