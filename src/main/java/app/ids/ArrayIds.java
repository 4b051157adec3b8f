/*
 * Gathers the string-array resource ids that preferences read, as constants copied from R.
 */
package app.ids;

import com.milalia.eptt.android.res.R;

/**
 * Resource ids of the string arrays the preferences use.
 */
public final class ArrayIds {

    public static final int bleButtonOptions = R.array.bleButtonOptions;
    public static final int headsetTypeNames = R.array.headsetTypeNames;
}
