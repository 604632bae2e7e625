/*
 * Holds int constants and no methods; the values rise strictly in declaration order, so no two
 * fields share a value. Twenty-three fields are blank finals assigned in the static block, and the
 * rest carry inline initializers. That split decides whether other classes copy a value at compile
 * time or read it when this class is initialized.
 */
package dyte.uikit;

public final class DrawableRes {

    /**
     * An inline-initialized field like this is a constant expression, so other classes compile the
     * number into their own code, and changing it needs those classes rebuilt before they see the
     * new value.
     */
    public static final int auto_layout = 2131230888;

    public static final int bg_chat_options = 2131230911;

    public static final int bg_empty_chat = 2131230928;

    public static final int bg_initials = 2131230933;

    public static final int bg_leave_button = 2131230934;

    public static final int bg_rounded_bottomsheet = 2131230945;

    public static final int bg_rounded_corner_4 = 2131230947;

    public static final int bg_video = 2131230967;

    public static final int edittext_background = 2131231095;

    /**
     * This is the first of the blank finals; it gets its value only when the static block runs
     * during class initialization.
     */
    public static final int exit_full_screen;

    public static final int fullscreen;

    public static final int ic_baseline_close_24 = 2131231665;

    public static final int ic_baseline_fiber_manual_record_24 = 2131231666;

    public static final int ic_baseline_navigate_before_24 = 2131231667;

    public static final int ic_baseline_navigate_next_24 = 2131231668;

    public static final int ic_baseline_videocam_24 = 2131231669;

    public static final int ic_baseline_videocam_off_24 = 2131231670;

    public static final int ic_camera_off_24;

    public static final int ic_camera_on_24;

    public static final int ic_cameraswitch = 2131231709;

    public static final int ic_chat = 2131231737;

    public static final int ic_chat_option_attachment_24 = 2131231746;

    public static final int ic_chat_option_image_24 = 2131231747;

    public static final int ic_chat_options_24 = 2131231748;

    public static final int ic_chat_send_24;

    public static final int ic_check = 2131231751;

    public static final int ic_close_24;

    public static final int ic_cross_24 = 2131231808;

    public static final int ic_download_24 = 2131231845;

    public static final int ic_dyte_logo_dark = 2131231865;

    public static final int ic_join_stage_24;

    public static final int ic_joinstage;

    public static final int ic_kick = 2131231978;

    public static final int ic_leave_call_24;

    public static final int ic_leave_stage_24;

    public static final int ic_mic;

    public static final int ic_mic_off;

    public static final int ic_mic_off_24;

    public static final int ic_mic_on_24;

    public static final int ic_minus_24 = 2131232049;

    public static final int ic_more;

    public static final int ic_mute_all = 2131232072;

    public static final int ic_participant = 2131232143;

    public static final int ic_pin;

    public static final int ic_plugin_24;

    public static final int ic_plugins = 2131232190;

    public static final int ic_poll = 2131232191;

    public static final int ic_record = 2131232223;

    public static final int ic_screen_share;

    public static final int ic_search = 2131232259;

    /**
     * Differs from ic_settings only by the trailing s and by one in value (2131232273 against
     * 2131232274), so the two are easy to swap by mistake.
     */
    public static final int ic_setting = 2131232273;

    public static final int ic_settings = 2131232274;

    public static final int ic_unpin;

    public static final int ic_video;

    public static final int ic_video_off;

    public static final int ic_viewer = 2131232351;

    public static final int livestream;

    public static final int livestream_live;

    public static final int red_dot = 2131232564;

    static {
        // These assignments follow the declaration order; leaving a blank final unassigned here,
        // or assigning one twice, fails compilation.
        exit_full_screen = 2131231170;
        fullscreen = 2131231501;
        ic_camera_off_24 = 2131231707;
        ic_camera_on_24 = 2131231708;
        ic_chat_send_24 = 2131231749;
        ic_close_24 = 2131231769;
        ic_join_stage_24 = 2131231971;
        ic_joinstage = 2131231972;
        ic_leave_call_24 = 2131231988;
        ic_leave_stage_24 = 2131231989;
        ic_mic = 2131232041;
        ic_mic_off = 2131232043;
        ic_mic_off_24 = 2131232044;
        ic_mic_on_24 = 2131232045;
        ic_more = 2131232053;
        ic_pin = 2131232167;
        ic_plugin_24 = 2131232189;
        ic_screen_share = 2131232258;
        ic_unpin = 2131232334;
        ic_video = 2131232347;
        ic_video_off = 2131232348;
        livestream = 2131232424;
        // Reading livestream, or any field set in this block, from another class triggers this
        // class's initialization, while reading an inline constant does not.
        livestream_live = 2131232425;
    }
}
