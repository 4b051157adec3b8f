package com.evdenor.api.base.common;

/**
 * keyIndex is 1 for left and 2 for right; status is 0 for release and 1 for press.
 */
public interface SideKeyListener {

    /**
     * \brief 按键监听事件
     *
     * @param keyIndex 按键标识 <br>
     *                 值为 1 表示左侧按键 <br>
     *                 值为 2 表示右侧按键 <br>
     * @param status   按键事件 <br>
     *                 值为 0 表示 按键松开事件 <br>
     *                 值为 1 表示 按键按下事件 <br>
     */
    void unsolKeyStatus(int keyIndex, int status);
}
