/*
 * Gathers colour and colour-state-list resource ids as int constants. Each constant is copied from
 * the same-named R.color field when the class is initialised. The class has no methods or other
 * state.
 */
package app.ids;

import com.milalia.eptt.android.res.R;

/**
 * Resource ids of the colours and colour state lists the screens use.
 */
public final class ColorResources {

    public static final int black_40 = R.color.black_40;
    public static final int idle_border = R.color.idle_border;
    public static final int in_call_border = R.color.in_call_border;
    /**
     * in_call_border_tx has its own constant beside in_call_border, and neither value is worked
     * out from the other here.
     */
    public static final int in_call_border_tx = R.color.in_call_border_tx;
    public static final int message_template_spinner_default_bg = R.color.message_template_spinner_default_bg;
    public static final int message_template_spinner_focused_bg = R.color.message_template_spinner_focused_bg;
    public static final int ms_list_color = R.color.ms_list_color;
    public static final int neon_green = R.color.neon_green;
    public static final int ss_list_color = R.color.ss_list_color;
    public static final int sswkp_button_color = R.color.sswkp_button_color;
    public static final int timestamp = R.color.timestamp;
}
