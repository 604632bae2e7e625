// Stand-in for the native messenger: only the deep-link manager that the project's code reaches.
package com.belrozo.videobox.ptapp

class ZoomMessenger {
    val deepLinkManager: DeepLinkManager? = DeepLinkManager()
}
