package com.milalia.eptt.android.common.ui;

/**
 * Converts resource ids between platform and internal numbering through one optional,
 * application-wide mapper.
 */
public class IdMapperHolder {

    // Ids pass through unchanged while no mapper is present
    private static IdMapper mapper;

    public static int mapToInternal(int platformId) {
        // With no mapper installed the id comes back unchanged, so both directions act as
        // identity.
        return mapper != null ? mapper.mapToInternal(platformId) : platformId;
    }

    public static int mapToExternal(int internalId) {
        return mapper != null ? mapper.mapToExternal(internalId) : internalId;
    }

}
