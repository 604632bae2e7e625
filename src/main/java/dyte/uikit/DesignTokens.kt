package dyte.uikit

import theme.DesignTokens

/**
 * Design tokens shared by the UI kit, replaced whenever a new [MeetingUiKit] is created
 */
var designTokens: DesignTokens = UiKitProvider.requireUiKit().designTokens
    @JvmName("designTokens") get
    internal set

fun getDesignTokens(): DesignTokens = designTokens
