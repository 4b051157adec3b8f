/*
 * Re-exports a raw resource id from the generated R class as a plain constant.
 */
package com.milalia.eptt.android.common;

public final class ResourceIds {

    public static final int thales_cert =
            R.raw.thales_cert;
}
