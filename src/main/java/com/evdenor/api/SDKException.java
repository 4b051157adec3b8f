/*
 * Checked exception whose message is always the given text prefixed with "SDKException, ".
 */
package com.evdenor.api;

import java.io.Serializable;

public class SDKException extends Exception implements Serializable {

    private static final long serialVersionUID = -3957991694388351695L;

    public SDKException(String string) {
        super("SDKException, " + string);
    }

}
