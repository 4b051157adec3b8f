package com.evdenor.api.base.dmr;

/**
 * Holder for common DMR callback interfaces.
 */
public class DmrCommonListener {

    public interface SetDmrPowerLevelListener {
        /**
         * @param result
         *            0 成功，1 失败
         * @param powerLevel
         *            2 强， 1中  0弱
         */
        void onCallback(int result, int powerLevel);
    }
}
