/*
 * Holds int constants and no methods; the values rise strictly in declaration order, which follows
 * the names' character order, so dyte_dimen_10dp (2131165409) comes before dyte_dimen_8dp
 * (2131165410).
 */
package dyte.uikit;

public final class DimenRes {

    public static final int dyte_dimen_10dp = 2131165409;

    public static final int dyte_dimen_8dp = 2131165410;

    /**
     * This field and the next five are blank finals filled by the static block, so, unlike the
     * inline ones, they are not copied into other classes at compile time and cannot serve as
     * switch case labels.
     */
    public static final int dyte_nametag_horizontal_margin_in_participanttile;

    public static final int dyte_nametag_vertical_margin_in_participanttile;

    public static final int dyte_size_controlbar_button_icon;

    public static final int dyte_vertical_spacing_16;

    public static final int dyte_vertical_spacing_chat;

    public static final int dyte_vertical_spacing_polls;

    public static final int margin_horizontal_dytegrid_empty_stage_message = 2131165777;

    public static final int margin_horizontal_dytegrid_empty_stage_title = 2131165778;

    public static final int padding_horizontal_dytejoinwebinarstageconfirmationdialog = 2131166033;

    public static final int padding_vertical_dytejoinwebinarstageconfirmationdialog = 2131166034;

    static {
        dyte_nametag_horizontal_margin_in_participanttile = 2131165411;
        dyte_nametag_vertical_margin_in_participanttile = 2131165412;
        dyte_size_controlbar_button_icon = 2131165413;
        dyte_vertical_spacing_16 = 2131165414;
        dyte_vertical_spacing_chat = 2131165415;
        dyte_vertical_spacing_polls = 2131165416;
    }
}
