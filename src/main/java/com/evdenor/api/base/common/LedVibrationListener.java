package com.evdenor.api.base.common;

/**
 * Holder for the two callback interfaces; both report the same result codes, and the
 * implementation passes -1 when the reply carries no result.
 */
public class LedVibrationListener {

    /**
     * ControlVibrationListener 接口,用于接收 {@link LedVibrationManager#controlVibration(int, int, int, int, int, ControlVibrationListener)} 方法的函数参数
     */
    public interface ControlVibrationListener {

        /**
         * \brief    {@link LedVibrationManager#controlVibration(int, int, int, int, int, ControlVibrationListener)}的回调接口
         *
         * @param resCode 0 关闭成功 <br>
         *                1 正准备关闭 <br>
         *                2 已经关闭 <br>
         *                3 控制失败 <br>
         *                4 表示正在进行关闭动作 <br>
         *                5 参数错误 <br>
         */
        void onCallback(int resCode);
    }

    /**
     * ControlLedListener 接口,用于接收 {@link LedVibrationManager#controlLed(int, int, int, int, int, int, ControlLedListener)} 方法的函数参数
     */
    public interface ControlLedListener {

        /**
         * {@link LedVibrationManager#controlLed(int, int, int, int, int, int, ControlLedListener)} 的返回接口
         *
         * @param resCode 0 关闭成功 <br>
         *                1 正准备关闭 <br>
         *                2 已经关闭 <br>
         *                3 控制失败 <br>
         *                4 表示正在进行关闭动作 <br>
         *                5 参数错误 <br>
         */
        void onCallback(int resCode);
    }
}
