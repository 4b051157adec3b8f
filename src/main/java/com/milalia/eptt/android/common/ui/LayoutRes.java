/*
 * Re-exports one layout id from the common R class as a constant.
 */
package com.milalia.eptt.android.common.ui;

import com.milalia.eptt.android.common.R;

/**
 * Layout ids used by the common layer.
 */
public final class LayoutRes {

    public static final int galmerio_front_screen_call = R.layout.galmerio_front_screen_call;
}
