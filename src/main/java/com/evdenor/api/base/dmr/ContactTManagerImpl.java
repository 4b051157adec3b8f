/*
 * Implements ContactTManager over the device contact manager. Lookups check 1-based indexes
 * against the device's current list sizes, pass 0-based indexes to the device and add 1 to the
 * indexes it returns. Current-contact changes arrive as ACTION_DMR_T_CURRENT_CONTACT broadcasts,
 * and a receiver registered on mContext turns each one into a DmrTCurrentContact for the stored
 * listener.
 */
package com.evdenor.api.base.dmr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.dsp.dmrT.bean.DmrTSubGroupContactInfo;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;
import com.evdenor.api.base.bean.DmrTCurrentContact;
import com.evdenor.api.base.bean.DmrTSubGroupContact;

public class ContactTManagerImpl extends BaseManagerImpl implements ContactTManager {

    /**
     * Created and registered on the first register call and set back to null on unregister, so at
     * most one receiver is registered at a time.
     */
    private CurrentContactReceiver mCurrentContactReceiver = null;
    /**
     * Replaced on every register call and left set by unRegisterDmrTCurrentContactListener; the
     * receiver calls it only while it is non-null.
     */
    private ContactTListener.DmrTCurrentContactListener mDmrTCurrentContactListener = null;

    public ContactTManagerImpl(Context context) throws SDKException {
        super(context);
    }

    @Override
    public int getDmrTContactSizeOfSubGroup(int subgroupIndex) throws SDKException {
        int subGroupListSize = mDmrContactManager.getDmrTSubGroupList().size();
        // The valid range is 1 to the size of the device's subgroup list: with 3 subgroups, 0 and
        // 4 throw, and 3 reads device index 2.
        if (subgroupIndex > subGroupListSize || subgroupIndex <= 0) {
            throw new SDKException("subGroupIndex out of boundary, subGroupListSize = " + subGroupListSize);
        }
        return mDmrContactManager.getDmrTSubGroupContactList(subgroupIndex - 1).size();
    }

    @Override
    public DmrTSubGroupContact getDmrTCurrentContact() throws SDKException {
        DmrTSubGroupContactInfo dmrTSubGroupContactInfo = mDmrContactManager.getDmrTCurrentContact();
        // Device indexes are 0-based, so 1 is added here as in
        // getDmrTSubgroupContactInfo.
        return new DmrTSubGroupContact(dmrTSubGroupContactInfo.subGroupIndex + 1, dmrTSubGroupContactInfo.contactIndex + 1, dmrTSubGroupContactInfo.contactId,
                dmrTSubGroupContactInfo.contacttype, dmrTSubGroupContactInfo.subGroupAlias, dmrTSubGroupContactInfo.contactAlias);
    }

    @Override
    public DmrTSubGroupContact getDmrTSubgroupContactInfo(int subgroupIndex, int contactIndex) throws SDKException {
        int subGroupListSize = mDmrContactManager.getDmrTSubGroupList().size();
        if (subgroupIndex > subGroupListSize || subgroupIndex <= 0) {
            throw new SDKException("subGroupIndex out boundary, subGroupListSize = " + subGroupListSize);
        }
        // The chosen subgroup's contact list bounds contactIndex the same way: with 5 contacts,
        // 1..5 pass and map to device indexes 0..4.
        int subGroupContactListSize = mDmrContactManager.getDmrTSubGroupContactList(subgroupIndex - 1).size();
        if (contactIndex > subGroupContactListSize || contactIndex <= 0) {
            throw new SDKException("contactIndex out boundary, subGroupContactListSize = " + subGroupContactListSize);
        }

        DmrTSubGroupContactInfo dmrTSubGroupContactInfo = mDmrContactManager.getDmrTContactInfoOfSubgroup(subgroupIndex - 1, contactIndex - 1);
        // The returned indexes come from the device's bean plus 1, not from the arguments.
        return new DmrTSubGroupContact(dmrTSubGroupContactInfo.subGroupIndex + 1, dmrTSubGroupContactInfo.contactIndex + 1, dmrTSubGroupContactInfo.contactId,
                dmrTSubGroupContactInfo.contacttype, dmrTSubGroupContactInfo.subGroupAlias, dmrTSubGroupContactInfo.contactAlias);
    }

    @Override
    public void initManager() throws SDKException {
        initDmrContactManager();
    }

    @Override
    public void registerDmrTCurrentContactListener(ContactTListener.DmrTCurrentContactListener listener) throws SDKException {
        // The receiver is registered once; later calls only swap the listener, and a null listener
        // leaves the receiver registered but silences callbacks.
        if (mCurrentContactReceiver == null) {
            mCurrentContactReceiver = new CurrentContactReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ContactTManager.ACTION_DMR_T_CURRENT_CONTACT);
            mContext.registerReceiver(mCurrentContactReceiver, filter);
        }
        mDmrTCurrentContactListener = listener;
    }

    @Override
    public void unRegisterDmrTCurrentContactListener() throws SDKException {
        if (mCurrentContactReceiver != null) {
            // Unregistering the receiver stops all broadcasts, so the stored listener is no longer
            // called even though the field still holds it.
            mContext.unregisterReceiver(mCurrentContactReceiver);
            mCurrentContactReceiver = null;
        }
    }

    private class CurrentContactReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered this way runs on the main thread. The listener field is read
            // at delivery time, so each broadcast goes to the latest registered listener.
            if (mDmrTCurrentContactListener != null) {
                // The 0-based device indexes are made 1-based as in getDmrTCurrentContact, so a
                // missing index extra arrives as 0, and a missing alias arrives as null.
                int subGroupIndex = intent.getIntExtra(ContactTManager.SUB_GROUP_INDEX, -1) + 1;
                int contactIndex = intent.getIntExtra(ContactTManager.CONTACT_INDEX, -1) + 1;
                String subGroupAlias = intent.getStringExtra(ContactTManager.SUB_GROUP_ALIAS);
                String contactAlias = intent.getStringExtra(ContactTManager.CONTACT_ALIAS);
                DmrTCurrentContact currentContact = new DmrTCurrentContact(subGroupIndex, contactIndex, subGroupAlias, contactAlias);
                ContactTManagerImpl.this.mDmrTCurrentContactListener.onCallback(currentContact);
            }
        }
    }
}
