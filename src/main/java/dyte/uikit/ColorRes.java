/*
 * Holds int constants and no methods; the values rise strictly in declaration order, so no two
 * fields share a value.
 */
package dyte.uikit;

public final class ColorRes {

    public static final int black = 2131099692;
    public static final int colorAccent = 2131099721;

    public static final int colorPrimary = 2131099769;

    /**
     * Assigned only by the static block, so this is not a constant expression: other classes read
     * it at run time instead of inlining it, and it cannot be a switch case label.
     */
    public static final int colorPrimary50;

    public static final int colorPrimaryDark = 2131099784;

    public static final int defaultBgColor = 2131099859;

    public static final int defaultSeparator = 2131099860;

    public static final int dyte_blue = 2131099920;

    public static final int dyte_white = 2131099921;

    public static final int ic_launcher_background = 2131099954;

    public static final int purple_500 = 2131100517;

    public static final int purple_700 = 2131100518;

    public static final int teal_200 = 2131100569;

    public static final int teal_700 = 2131100570;

    public static final int white = 2131100598;

    static {
        colorPrimary50 = 2131099776;
    }
}
