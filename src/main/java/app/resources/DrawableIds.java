/*
 * Holds a flat table of named int constants, one per drawable name, with no methods. Most fields
 * are literal-initialized compile-time constants, so code that reads them gets the value copied in
 * when that code is compiled. Four fields are blank finals filled in by the static initializer at
 * the bottom, so reads of those go through this class at run time and first trigger its
 * initialization. Values are distinct and rise in the same order as the names, which are listed
 * alphabetically, but with irregular gaps.
 */
package app.resources;

/**
 * The class is final, so it cannot be subclassed; it declares no constructor, so the default
 * public one exists, but every field is static and nothing depends on an instance.
 */
public final class DrawableIds {
    /**
     * Each field initialized with a literal is a constant expression, so javac copies its value
     * into every class that references it; changing a value here has no effect on those callers
     * until they are recompiled too.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230800;
    public static final int abc_action_bar_item_background_material = 2131230801;
    public static final int abc_btn_borderless_material = 2131230802;
    public static final int abc_btn_check_material = 2131230803;
    public static final int abc_btn_check_material_anim = 2131230804;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230805;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230806;
    public static final int abc_btn_colored_material = 2131230807;
    public static final int abc_btn_default_mtrl_shape = 2131230808;
    public static final int abc_btn_radio_material = 2131230809;
    public static final int abc_btn_radio_material_anim = 2131230810;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230811;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230812;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230813;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230814;
    public static final int abc_cab_background_internal_bg = 2131230815;
    public static final int abc_cab_background_top_material = 2131230816;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230817;
    public static final int abc_control_background_material = 2131230818;
    public static final int abc_dialog_material_background = 2131230819;
    public static final int abc_edit_text_material = 2131230820;
    public static final int abc_ic_ab_back_material = 2131230821;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230822;
    public static final int abc_ic_clear_material = 2131230823;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230824;
    public static final int abc_ic_go_search_api_material = 2131230825;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230826;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230827;
    public static final int abc_ic_menu_overflow_material = 2131230828;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230829;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230830;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230831;
    public static final int abc_ic_search_api_material = 2131230832;
    public static final int abc_ic_voice_search_api_material = 2131230833;
    public static final int abc_item_background_holo_dark = 2131230834;
    public static final int abc_item_background_holo_light = 2131230835;
    public static final int abc_list_divider_material = 2131230836;
    public static final int abc_list_divider_mtrl_alpha = 2131230837;
    public static final int abc_list_focused_holo = 2131230838;
    public static final int abc_list_longpressed_holo = 2131230839;
    public static final int abc_list_pressed_holo_dark = 2131230840;
    public static final int abc_list_pressed_holo_light = 2131230841;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230842;
    public static final int abc_list_selector_background_transition_holo_light = 2131230843;
    public static final int abc_list_selector_disabled_holo_dark = 2131230844;
    public static final int abc_list_selector_disabled_holo_light = 2131230845;
    public static final int abc_list_selector_holo_dark = 2131230846;
    public static final int abc_list_selector_holo_light = 2131230847;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230848;
    public static final int abc_popup_background_mtrl_mult = 2131230849;
    public static final int abc_ratingbar_indicator_material = 2131230850;
    public static final int abc_ratingbar_material = 2131230851;
    public static final int abc_ratingbar_small_material = 2131230852;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230853;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230854;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230855;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230856;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230857;
    public static final int abc_seekbar_thumb_material = 2131230858;
    public static final int abc_seekbar_tick_mark_material = 2131230859;
    public static final int abc_seekbar_track_material = 2131230860;
    public static final int abc_spinner_mtrl_am_alpha = 2131230861;
    public static final int abc_spinner_textfield_background_material = 2131230862;
    public static final int abc_star_black_48dp = 2131230863;
    public static final int abc_star_half_black_48dp = 2131230864;
    public static final int abc_switch_thumb_material = 2131230865;
    public static final int abc_switch_track_mtrl_alpha = 2131230866;
    public static final int abc_tab_indicator_material = 2131230867;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230868;
    public static final int abc_text_cursor_material = 2131230869;
    public static final int abc_text_select_handle_left_mtrl = 2131230870;
    public static final int abc_text_select_handle_middle_mtrl = 2131230871;
    public static final int abc_text_select_handle_right_mtrl = 2131230872;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230873;
    public static final int abc_textfield_default_mtrl_alpha = 2131230874;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230875;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230876;
    public static final int abc_textfield_search_material = 2131230877;
    /**
     * abc_vector_test closes a run with no gaps: from abc_ab_share_pack_mtrl_alpha at 2131230800
     * up to 2131230878 here, each value is one more than the previous, 79 entries in all.
     */
    public static final int abc_vector_test = 2131230878;
    public static final int action_button_bg = 2131230879;
    public static final int action_gray_button = 2131230880;
    /**
     * Here the sequence first skips: action_gray_button is 2131230880 and assist_background is
     * 2131230887, a step of 7, so no value can be worked out from its neighbour's and each must be
     * read from its own field.
     */
    public static final int assist_background = 2131230887;
    public static final int baseline_remove_red_eye_black_18dp = 2131230900;
    public static final int bg_btn_saved_id = 2131230907;
    /**
     * Another jump, from 2131230907 to 2131231000; the btn_checkbox and btn_radio groups are each
     * consecutive, but 2131231004, between them, belongs to no field in this class.
     */
    public static final int btn_checkbox_checked_mtrl = 2131231000;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231001;
    public static final int btn_checkbox_unchecked_mtrl = 2131231002;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231003;
    public static final int btn_radio_off_mtrl = 2131231005;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131231006;
    public static final int btn_radio_on_mtrl = 2131231007;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131231008;
    public static final int btn_submit_otp = 2131231010;
    public static final int button_brown = 2131231017;
    public static final int button_brown_disabled = 2131231018;
    public static final int button_grey = 2131231019;
    public static final int checked = 2131231021;
    public static final int checkmark_selected = 2131231022;
    public static final int custom_checkbox = 2131231074;
    public static final int down_arrow_hide = 2131231090;
    public static final int drop_shadow = 2131231093;
    public static final int ic_arrow_down_24px = 2131231607;
    public static final int ic_arrow_up_24px = 2131231622;
    public static final int ic_assist_banner = 2131231629;
    /**
     * Declared without an initializer, so this is a blank final that the static block must assign
     * exactly once; the compiler rejects the class if that assignment is absent or repeated. Its
     * value, 2131231757, still sits in order between ic_assist_banner and ic_close_otp.
     */
    public static final int ic_checkbox_selected;
    public static final int ic_checkbox_unselected;
    public static final int ic_close_otp = 2131231774;
    public static final int ic_collapse_copy_2 = 2131231784;
    public static final int ic_collapse_copy_3 = 2131231785;
    /**
     * A blank final like ic_checkbox_selected; its value 2131231936, set below, keeps the
     * ascending order between ic_collapse_copy_3 at 2131231785 and ic_pause_black_24dp at
     * 2131232148.
     */
    public static final int ic_hide_passcode;
    public static final int ic_pause_black_24dp = 2131232148;
    public static final int ic_paytm_assist_revamp = 2131232150;
    public static final int ic_paytm_logo = 2131232151;
    /**
     * Also assigned in the static block, to 2131232286, which falls between the entry just above
     * at 2131232151 and ic_slide_down_copy at 2131232289.
     */
    public static final int ic_show_passcode;
    public static final int ic_slide_down_copy = 2131232289;
    public static final int ic_slide_up_copy = 2131232290;
    public static final int layout_progress_bg = 2131232418;
    public static final int layout_shadow = 2131232419;
    /**
     * The notification_ and notify_ entries form one consecutive run, 2131232506 through
     * 2131232517, twelve values.
     */
    public static final int notification_action_background = 2131232506;
    public static final int notification_bg = 2131232507;
    public static final int notification_bg_low = 2131232508;
    public static final int notification_bg_low_normal = 2131232509;
    public static final int notification_bg_low_pressed = 2131232510;
    public static final int notification_bg_normal = 2131232511;
    public static final int notification_bg_normal_pressed = 2131232512;
    public static final int notification_icon_background = 2131232513;
    public static final int notification_template_icon_bg = 2131232514;
    public static final int notification_template_icon_low_bg = 2131232515;
    public static final int notification_tile_bg = 2131232516;
    public static final int notify_panel_notification_icon_bg = 2131232517;
    public static final int passcode_background = 2131232520;
    public static final int paytm_assist = 2131232522;
    public static final int paytm_assist_icon = 2131232523;
    public static final int paytm_assist_logo = 2131232524;
    public static final int progress_bar_states = 2131232527;
    public static final int tooltip_frame_dark = 2131232631;
    public static final int tooltip_frame_light = 2131232632;
    public static final int top_round_corner = 2131232633;
    public static final int unchecked = 2131232636;
    /**
     * up_arrow_show holds the largest value in the class, 2131232637; a later entry in name order
     * would keep the ascending pattern only if its value is larger than this.
     */
    public static final int up_arrow_show = 2131232637;

    static {
        // These are ordinary static writes, so until this block finishes the four fields hold 0;
        // only code that reads them during this class's own initialization could observe that
        // default.
        ic_checkbox_selected = 2131231757;
        ic_checkbox_unselected = 2131231758;
        ic_hide_passcode = 2131231936;
        ic_show_passcode = 2131232286;
    }
}
