/*
 * Re-exports three string ids from the common R class as constants, under the same names.
 */
package com.milalia.eptt.android.common.ui;

import com.milalia.eptt.android.common.R;

/**
 * String resource ids for call names.
 */
public final class Strings {

    public static final int adhocName = R.string.adhocName;
    public static final int adhocNames = R.string.adhocNames;
    public static final int unknown = R.string.unknown;
}
