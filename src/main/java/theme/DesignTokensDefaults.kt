package theme

import tokens.BorderRadiusToken

/** The UI kit's own look, used when the host app passes no tokens: light text on dark greys. */
object DesignTokensDefaults {
    fun create(): DesignTokens = DesignTokens(
        colors = DesignTokens.ColorTokens(
            text = DesignTokens.TextColors(
                onBackground = DesignTokens.OnBackground(
                    primary = 0xFFFFFFFF.toInt(),
                    secondary = 0xFFC2C2C2.toInt(),
                    tertiary = 0xFF8F8F8F.toInt(),
                    highlight = 0xFF4C8DFF.toInt()
                )
            ),
            background = DesignTokens.BackgroundColors(
                surface = 0xFF2C2C2C.toInt(),
                control = 0xFF3D3D3D.toInt(),
                primary = 0xFF1B1B1B.toInt()
            )
        ),
        borderRadius = BorderRadiusToken()
    )
}
