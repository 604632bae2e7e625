package dyte.uikit;

import com.belrozo.videobox.R;

/** The UI kit's styles. */
public final class StyleRes {

    public static final int AppBottomSheetDialogTheme = R.style.AppBottomSheetDialogTheme;
}
