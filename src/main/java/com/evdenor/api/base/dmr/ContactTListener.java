/*
 * Holds the callback that ContactTManagerImpl invokes for each current-contact broadcast.
 */
package com.evdenor.api.base.dmr;

import com.evdenor.api.base.bean.DmrTCurrentContact;

public class ContactTListener {

    public interface DmrTCurrentContactListener {
        void onCallback(DmrTCurrentContact currentContact);
    }
}
