/*
 * Holds a table of named int constants with no methods or state. Most are compile-time constants
 * set where they are declared; four are blank finals set in the closing static block, which
 * changes how Java treats them. Values rise strictly in the sorted order of the names, so no two
 * names share a value.
 */
package app.map;

/**
 * The class is final and has only static fields, so callers read values through the class name
 * without an instance.
 */
public final class ViewIds {

    /**
     * javac copies constants with initializers into each class that reads them. Changing a value
     * here does not reach those classes until they are recompiled too.
     */
    public static final int accessibility_action_clickable_span = 2131296306;
    public static final int accessibility_custom_action_0 = 2131296307;
    public static final int accessibility_custom_action_1 = 2131296308;
    /**
     * Names sort as text, so _10 to _19 come before _2, and the values follow that order: _1 is
     * 2131296308, _10 is 2131296309 and _2 is 2131296319.
     */
    public static final int accessibility_custom_action_10 = 2131296309;
    public static final int accessibility_custom_action_11 = 2131296310;
    public static final int accessibility_custom_action_12 = 2131296311;
    public static final int accessibility_custom_action_13 = 2131296312;
    public static final int accessibility_custom_action_14 = 2131296313;
    public static final int accessibility_custom_action_15 = 2131296314;
    public static final int accessibility_custom_action_16 = 2131296315;
    public static final int accessibility_custom_action_17 = 2131296316;
    public static final int accessibility_custom_action_18 = 2131296317;
    public static final int accessibility_custom_action_19 = 2131296318;
    public static final int accessibility_custom_action_2 = 2131296319;
    public static final int accessibility_custom_action_20 = 2131296320;
    public static final int accessibility_custom_action_21 = 2131296321;
    public static final int accessibility_custom_action_22 = 2131296322;
    public static final int accessibility_custom_action_23 = 2131296323;
    public static final int accessibility_custom_action_24 = 2131296324;
    public static final int accessibility_custom_action_25 = 2131296325;
    public static final int accessibility_custom_action_26 = 2131296326;
    public static final int accessibility_custom_action_27 = 2131296327;
    public static final int accessibility_custom_action_28 = 2131296328;
    public static final int accessibility_custom_action_29 = 2131296329;
    public static final int accessibility_custom_action_3 = 2131296330;
    public static final int accessibility_custom_action_30 = 2131296331;
    public static final int accessibility_custom_action_31 = 2131296332;
    public static final int accessibility_custom_action_4 = 2131296333;
    public static final int accessibility_custom_action_5 = 2131296334;
    public static final int accessibility_custom_action_6 = 2131296335;
    public static final int accessibility_custom_action_7 = 2131296336;
    public static final int accessibility_custom_action_8 = 2131296337;
    public static final int accessibility_custom_action_9 = 2131296338;
    /**
     * The values skip numbers; 2131296339 is unused between the last accessibility entry and
     * action_bar. So no value can be derived from a neighbour by adding one.
     */
    public static final int action_bar = 2131296340;
    public static final int action_bar_activity_content = 2131296341;
    public static final int action_bar_container = 2131296342;
    public static final int action_bar_root = 2131296343;
    public static final int action_bar_spinner = 2131296344;
    public static final int action_bar_subtitle = 2131296345;
    public static final int action_bar_title = 2131296346;
    public static final int action_container = 2131296347;
    public static final int action_context_bar = 2131296348;
    public static final int action_divider = 2131296349;
    public static final int action_image = 2131296350;
    public static final int action_menu_divider = 2131296351;
    public static final int action_menu_presenter = 2131296352;
    public static final int action_mode_bar = 2131296353;
    public static final int action_mode_bar_stub = 2131296354;
    public static final int action_mode_close_button = 2131296355;
    public static final int action_text = 2131296356;
    public static final int actions = 2131296357;
    public static final int activity_chooser_view_content = 2131296359;
    public static final int add = 2131296360;
    public static final int adjust_height = 2131296362;
    public static final int adjust_width = 2131296363;
    public static final int alertTitle = 2131296364;
    public static final int amu_text = 2131296368;
    public static final int async = 2131296374;
    public static final int auto = 2131296375;
    public static final int blocking = 2131296378;
    public static final int bottom = 2131296379;
    /**
     * This is a blank final with no initializer. Java requires the static block to assign it
     * exactly once, and assigning it twice or never would not compile.
     */
    public static final int buildings;
    public static final int buttonPanel = 2131296381;
    public static final int checkbox = 2131296391;
    public static final int checked = 2131296393;
    public static final int chronometer = 2131296394;
    public static final int content = 2131296401;
    public static final int contentPanel = 2131296402;
    public static final int custom = 2131296406;
    public static final int customPanel = 2131296407;
    public static final int dark = 2131296409;
    public static final int decor_content_parent = 2131296412;
    public static final int default_activity_button = 2131296413;
    public static final int dialog_button = 2131296421;
    public static final int edit_query = 2131296430;
    public static final int end = 2131296434;
    public static final int expand_activities_button = 2131296442;
    public static final int expanded_menu = 2131296443;
    public static final int forever = 2131296453;
    public static final int group_divider = 2131296461;
    public static final int home = 2131296464;
    public static final int hybrid = 2131296468;
    public static final int icon = 2131296469;
    public static final int icon_group = 2131296470;
    public static final int icon_only = 2131296471;
    public static final int image = 2131296473;
    /**
     * Like buildings, this is assigned in the static block. Its value 2131296476 still falls
     * between image and info, keeping the ascending order.
     */
    public static final int indoor;
    public static final int info = 2131296477;
    public static final int italic = 2131296482;
    /**
     * This is assigned in the static block, like buildings and indoor.
     */
    public static final int layers_spinner;
    public static final int left = 2131296490;
    public static final int light = 2131296496;
    public static final int line1 = 2131296497;
    public static final int line3 = 2131296498;
    /**
     * listMode comes before list_item because uppercase M sorts before the underscore, and the
     * values 2131296499 and 2131296501 match that.
     */
    public static final int listMode = 2131296499;
    public static final int list_item = 2131296501;
    public static final int message = 2131296511;
    public static final int multiply = 2131296519;
    public static final int none = 2131296524;
    public static final int normal = 2131296525;
    public static final int notification_background = 2131296526;
    public static final int notification_main_column = 2131296527;
    public static final int notification_main_column_container = 2131296528;
    public static final int off = 2131296529;
    public static final int on = 2131296530;
    public static final int parentPanel = 2131296535;
    public static final int progress_circular = 2131296544;
    public static final int progress_horizontal = 2131296545;
    public static final int radio = 2131296549;
    public static final int right = 2131296566;
    public static final int right_icon = 2131296569;
    public static final int right_side = 2131296570;
    public static final int satellite = 2131296571;
    public static final int screen = 2131296575;
    public static final int scrollIndicatorDown = 2131296577;
    public static final int scrollIndicatorUp = 2131296578;
    public static final int scrollView = 2131296579;
    public static final int search_badge = 2131296584;
    public static final int search_bar = 2131296585;
    public static final int search_button = 2131296586;
    public static final int search_close_btn = 2131296587;
    public static final int search_edit_frame = 2131296588;
    public static final int search_go_btn = 2131296589;
    public static final int search_mag_icon = 2131296590;
    public static final int search_plate = 2131296591;
    public static final int search_src_text = 2131296592;
    public static final int search_voice_btn = 2131296593;
    public static final int select_dialog_listview = 2131296594;
    public static final int shortcut = 2131296596;
    public static final int spacer = 2131296607;
    public static final int split_action_bar = 2131296608;
    public static final int src_atop = 2131296611;
    public static final int src_in = 2131296612;
    public static final int src_over = 2131296613;
    public static final int standard = 2131296614;
    public static final int start = 2131296615;
    public static final int submenuarrow = 2131296618;
    public static final int submit_area = 2131296619;
    public static final int tabMode = 2131296621;
    public static final int tag_accessibility_actions = 2131296625;
    public static final int tag_accessibility_clickable_spans = 2131296626;
    public static final int tag_accessibility_heading = 2131296627;
    public static final int tag_accessibility_pane_title = 2131296628;
    public static final int tag_screen_reader_focusable = 2131296629;
    public static final int tag_transition_group = 2131296630;
    public static final int tag_unhandled_key_event_manager = 2131296631;
    public static final int tag_unhandled_key_listeners = 2131296632;
    public static final int terrain = 2131296635;
    public static final int text = 2131296636;
    public static final int text2 = 2131296637;
    public static final int textSpacerNoButtons = 2131296639;
    public static final int textSpacerNoTitle = 2131296640;
    public static final int time = 2131296647;
    public static final int title = 2131296650;
    public static final int titleDividerNoCustom = 2131296651;
    public static final int title_template = 2131296656;
    public static final int top = 2131296658;
    public static final int topPanel = 2131296659;
    /**
     * This is the fourth blank final. The static block gives it 2131296664, which falls between
     * topPanel and unchecked.
     */
    public static final int traffic;
    public static final int unchecked = 2131296677;
    public static final int uniform = 2131296678;
    public static final int up = 2131296680;
    public static final int webview = 2131296704;
    public static final int wide = 2131296705;
    public static final int window = 2131296706;
    /**
     * The largest value, 2131296709, still fits in a positive int, below Integer.MAX_VALUE of
     * 2147483647.
     */
    public static final int wrap_content = 2131296709;

    static {
        // These four are set here rather than where they are declared, so they are not constant
        // expressions. javac does not copy them into readers, they cannot be switch case labels,
        // and reading one makes the JVM initialize this class first.
        buildings = 2131296380;
        indoor = 2131296476;
        layers_spinner = 2131296487;
        traffic = 2131296664;
    }
}
