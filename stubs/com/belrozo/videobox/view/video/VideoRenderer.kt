// Stand-in for the native video renderer's types (com.belrozo.videobox.view.video.VideoRenderer):
// only the render type that the code names.
package com.belrozo.videobox.view.video

class VideoRenderer {
    enum class Type { ZClipsRecordingVideo }
}
