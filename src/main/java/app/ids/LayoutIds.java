/*
 * Gathers the screens' layout resource ids as int constants. Each constant is copied from the
 * same-named R.layout field when the class is initialised, and the class has no methods or other
 * state.
 */
package app.ids;

import com.milalia.eptt.android.res.R;

/**
 * Resource ids of the screens' layouts.
 */
public final class LayoutIds {

    /**
     * Card layouts such as ble_device_card and recording_card sit beside full screens, and nothing
     * in this class tells the two kinds apart.
     */
    public static final int ble_device_card = R.layout.ble_device_card;
    public static final int ble_devices_pairing = R.layout.ble_devices_pairing;
    public static final int config_map = R.layout.config_map;
    public static final int consent = R.layout.consent;
    public static final int contact_info = R.layout.contact_info;
    public static final int create_group = R.layout.create_group;
    public static final int group_screen = R.layout.group_screen;
    /**
     * group_screen and group_screen_frag are separate R.layout entries, as are view_message and
     * view_message_frag, and each has its own constant.
     */
    public static final int group_screen_frag = R.layout.group_screen_frag;
    public static final int headset_type_preference = R.layout.headset_type_preference;
    public static final int legal_notices = R.layout.legal_notices;
    public static final int oauth_webview = R.layout.oauth_webview;
    public static final int recording_card = R.layout.recording_card;
    public static final int recording_view_frag = R.layout.recording_view_frag;
    public static final int search_results = R.layout.search_results;
    public static final int search_screen = R.layout.search_screen;
    public static final int send_debug = R.layout.send_debug;
    public static final int send_message_frag = R.layout.send_message_frag;
    public static final int sort_messages = R.layout.sort_messages;
    public static final int splash_frag = R.layout.splash_frag;
    public static final int view_message = R.layout.view_message;
    public static final int view_message_frag = R.layout.view_message_frag;
}
