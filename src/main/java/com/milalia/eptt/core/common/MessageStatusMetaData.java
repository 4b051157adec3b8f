/*
 * Per-message counters; mid -1 marks no message set.
 */
package com.milalia.eptt.core.common;

public class MessageStatusMetaData {

    public int mid = -1;

    public int total = 0;

    public int received = 0;

    public int opened = 0;
}
