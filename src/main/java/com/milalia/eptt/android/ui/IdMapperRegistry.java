/*
 * Converts ids through the static mapper, returning each id unchanged while no mapper is set.
 */
package com.milalia.eptt.android.ui;

public class IdMapperRegistry {
    private static IdMapper mapper;

    public static int toRemote(int id) {
        return mapper != null ? mapper.toRemote(id) : id;
    }

    public static int toLocal(int id) {
        return mapper != null ? mapper.toLocal(id) : id;
    }
}
