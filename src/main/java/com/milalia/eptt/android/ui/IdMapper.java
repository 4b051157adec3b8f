/*
 * Converts ids both ways between local and remote numbering.
 */
package com.milalia.eptt.android.ui;

public interface IdMapper {
    int toRemote(int id);
    int toLocal(int id);
}
