package us.zoom.proguard

/** The effects engine's download callbacks, handed on by CallbackDataSource. */
interface CallbackListener {
    fun launchCreateAvatarUI(item: AvatarItem? = null) {}

    fun onCustom3DAvatarAllElementsInDefaultComponentDownloaded(result: Boolean) {}

    fun onCustom3DAvatarAllElementsInAvatarDownloaded(result: Boolean, type: Int, index: Int) {}

    fun onFaceMakeupDataDownloaded(result: Boolean, type: Int, index: Int, category: Int) {}
}
