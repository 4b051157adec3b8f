package com.evdenor.api.base.common;

import com.evdenor.api.SDKException;

/**
 * Only one listener is kept at a time.
 */
public interface SideKeyManager {

    /**
     * 注册侧键事件监听
     *
     * @param listener 侧键事件监听
     */
    void registerKeyListener(SideKeyListener listener) throws SDKException;

    /**
     * 解注册侧键事件监听
     *
     * @param listener 侧键事件监听
     */
    void unregisterKeyListener(SideKeyListener listener) throws SDKException;
}
