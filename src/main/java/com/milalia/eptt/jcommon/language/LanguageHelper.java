/*
 * Exposes group-name and message-text length limits as static getters; every getter except the
 * message limit forwards to Helpers.
 */
package com.milalia.eptt.jcommon.language;

import com.milalia.eptt.core.common.Helpers;

public class LanguageHelper {
    public static final int TEXT_MESSAGE_LEN_MAX = 16 * 1024; // 16K max

    public static final int getGroupDisplayByteMaxLimit() {
        return Helpers.getGroupNameByteDisplayLenMax();
    }

    public static final int getGroupDisplayMaxLimit() {
        return Helpers.getGroupNameDisplayLenMax();
    }

    public static final int getGroupLenMax() {
        return Helpers.getGroupNameLenMax();
    }

    public static final int getGroupNameByteMaxLimit() {
        return Helpers.getGroupNameBytesMax();
    }

    /**
     * Returns the same Helpers value as getGroupLenMax.
     */
    public static final int getGroupNameGraphemeMaxLimit() {
        return Helpers.getGroupNameLenMax();
    }

    /**
     * The argument is not read, so every call returns 16 * 1024 = 16384.
     */
    public static final int getMessageTextByteMaxLimit(String str) {
        return TEXT_MESSAGE_LEN_MAX;
    }
}
