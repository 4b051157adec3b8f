/*
 * Declares access to DMR T subgroup contacts by 1-based subgroup and contact index. It also
 * declares listener registration for current-contact changes, which ContactTManagerImpl delivers
 * through a broadcast receiver.
 */
package com.evdenor.api.base.dmr;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.bean.DmrTSubGroupContact;

public interface ContactTManager {
    /**
     * ContactTManagerImpl listens for this action and reads the four keys below as intent extras:
     * it treats the two index extras as 0-based and reads the alias extras as strings.
     */
    public static final String ACTION_DMR_T_CURRENT_CONTACT = "com.evdenor.action.dmr_t_current_contact";
    // 子群index
    public static final String SUB_GROUP_INDEX = "sub_group_index";
    // 通讯录索引
    public static final String CONTACT_INDEX = "contact_index";
    // 子群名称
    public static final String SUB_GROUP_ALIAS = "sub_group_alias";
    // 通讯录名称
    public static final String CONTACT_ALIAS = "contact_alias";

    /**
     * 获取当前子群通讯录列表的长度
     *
     * @param subgroupIndex
     * @return
     */
    public int getDmrTContactSizeOfSubGroup(int subgroupIndex) throws SDKException;

    /**
     * 获取某个子群某个用户的信息
     *
     * @param subgroupIndex
     * @param contactIndex
     * @return
     */
    public DmrTSubGroupContact getDmrTSubgroupContactInfo(int subgroupIndex, int contactIndex) throws SDKException;

    /**
     * 获取当前子群通讯录中的一个人的信息
     *
     * @return
     */
    public DmrTSubGroupContact getDmrTCurrentContact() throws SDKException;

    /**
     * 注册当前子群通讯录的变化消息
     *
     * @param listener
     */
    public void registerDmrTCurrentContactListener(ContactTListener.DmrTCurrentContactListener listener) throws SDKException;

    /**
     * 注销当前的通讯录的变化消息
     */
    public void unRegisterDmrTCurrentContactListener() throws SDKException;
}
