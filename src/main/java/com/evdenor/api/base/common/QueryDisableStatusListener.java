package com.evdenor.api.base.common;

/**
 * Receives one reply per query; status is -1 if the reply lacks the status extra.
 */
public interface QueryDisableStatusListener {

    /**
     * \brief   {@link RadioManager#queryDisableStatus(QueryDisableStatusListener)}的回调接口
     *
     * @param resCode 返回操作的结果 <br>
     *                0 成功 <br>
     *                1 操作失败 <br>
     *                2 正在执行同样的操作 <br>
     *                3 查询失败 <br>
     * @param status  状态 0 表示禁用 1 表示没有禁用 <br>
     */
    void onCallBack(int resCode, int status);
}
