/*
 * Holds one message part in three public, mutable fields; the constructor stores its arguments as
 * given, with no checks.
 */
package com.milalia.eptt.core.common;

/**
 * One part of a message as the messaging webservice sends and receives it: id is the part index,
 * type its MIME type ("text/plain" or "image/jpeg"), data its content.
 */
public class MessageContent {
    public int id;
    public String type;
    public String data;

    public MessageContent(int id, String type, String data) {
        this.id = id;
        this.type = type;
        this.data = data;
    }
}
