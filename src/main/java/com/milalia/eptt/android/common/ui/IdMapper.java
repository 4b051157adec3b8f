/*
 * Declares a two-way conversion between platform ids and internal ids.
 */
package com.milalia.eptt.android.common.ui;

public interface IdMapper {
    int mapToInternal(int platformId);

    int mapToExternal(int internalId);
}
