package theme

import tokens.BorderRadiusToken

/** The UI kit's look: colours as ARGB ints and corner radii. */
class DesignTokens(
    val colors: ColorTokens,
    val borderRadius: BorderRadiusToken
) {
    class ColorTokens(val text: TextColors, val background: BackgroundColors)

    class TextColors(val onBackground: OnBackground)

    class OnBackground(val primary: Int, val secondary: Int, val tertiary: Int, val highlight: Int)

    class BackgroundColors(val surface: Int, val control: Int, val primary: Int)
}
