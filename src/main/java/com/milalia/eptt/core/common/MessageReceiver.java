/*
 * Identifies one contact by username, uid and optional customer, and is Serializable so it can
 * travel inside Message contact arrays.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class MessageReceiver implements Serializable {
    /**
     * A fixed id keeps serialized forms readable across builds while the fields stay compatible.
     */
    private static final long serialVersionUID = 6687739229138017816L;

    public String username;
    public int uid;
    public String customer;

    public MessageReceiver() { }

    public MessageReceiver(int uid, String username) {
        this.uid = uid;
        this.username = username;
    }

    public MessageReceiver(int uid, String username, String customer) {
        this.uid = uid;
        this.username = username;
        this.customer = customer;
    }

}
