/*
 * Groups fixed int constants, one per named boolean, as compile-time values other code can
 * reference.
 */
package com.milalia.eptt.android.common.ui;

public final class BoolIds {

    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int abc_allow_stacked_button_bar = 2131034113;
    public static final int abc_config_actionMenuItemAllCaps = 2131034114;
    public static final int rtl = 2131034116;

}
