package com.evdenor.api.base.common;

import com.evdenor.api.SDKException;

/**
 * Key type codes are listed below; other values are passed through unchecked.
 */
public interface SecurityManager {

    /**
     * get the key after decrypting by type
     * @param type 0 :DMR common
     *             1 :TCASE
     *             2 :DMO
     *             3 :DMR
     *             4 :PRC
     */
    byte[] getDecryptedKeyByType(int type) throws SDKException;
}
