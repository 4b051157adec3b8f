package com.evdenor.api.base.common;

import com.evdenor.api.SDKException;

public interface LedVibrationManager {

    /**
     * 控制 LED 灯
     *
     * @param mode               控制模式 0：常亮  1：常灭  2：设定闪烁
     * @param color              颜色 0：灭  1：红色  2：黄色  3：橙黄  4：绿色  5：青色  6：蓝色  7：紫色  8：白色
     * @param lightTime          亮灯时间 单位ms
     * @param darkTime           灭灯时间 单位ms
     * @param count              循环次数 0-255
     * @param period             时间间隔 单位ms
     * @param controlLedListener 指定执行回调接口
     */
    void controlLed(int mode, int color, int lightTime, int darkTime, int count, int period, LedVibrationListener.ControlLedListener controlLedListener) throws SDKException;

    /**
     * 控制振动
     *
     * @param mode                     控制模式 0：关闭  1：常开
     * @param ontime                   开启时间
     * @param offtime                  关闭时间
     * @param coernCount               循环次数
     * @param period                   时间间隔
     * @param controlVibrationListener 指定执行回调接口
     */
    void controlVibration(int mode, int ontime, int offtime, int coernCount, int period, LedVibrationListener.ControlVibrationListener controlVibrationListener) throws SDKException;

    /**
     * Removes the LED reply receiver; a later controlLed call registers a fresh one.
     */
    void unregisterControlLed() throws SDKException;

    /**
     * Removes the vibration reply receiver; a later controlVibration call registers a fresh one.
     */
    void unregisterControlVibration() throws SDKException;
}
