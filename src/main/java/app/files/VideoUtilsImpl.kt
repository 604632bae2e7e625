/*
 * Creates and caches video views per participant id. Camera views and screen-share views live in
 * separate maps, so one participant can have both at once. Views are built with the Context from
 * the platform utils and set up with the meeting's controller container, and dispose releases
 * every cached view and empties both maps.
 */
package app.files

import android.content.Context
import io.dyte.core.VideoView
import app.participant.Participant
import observability.Logger

class VideoUtilsImpl(private val utilsProvider: UtilsProvider) : VideoUtils {

    // Map<participantId, videoView>
    private val participantViews = HashMap<String, VideoView>()
    // Map<participantId, shareScreenView>
    private val screenShareViews = HashMap<String, VideoView>()

    private var cacheEnabled = true

    override fun createVideoView(participant: Participant): VideoView  {
        // With caching on, a second request for the same id returns the existing view, even if the
        // participant object passed now differs.
        if (this.cacheEnabled && participantViews.containsKey(participant.id)) {
            return this.participantViews.getValue(participant.id)
        } else {
            val context = utilsProvider.getControllerContainer().getPlatformUtilsProvider().getPlatformUtils().context as Context
            val view = VideoView(context)
            view.setup(utilsProvider.getControllerContainer(), participant, false)
            participantViews[participant.id] = view
            return view
        }
    }

    override fun getPreviewView(): VideoView {
        val self = utilsProvider.getControllerContainer().getSelfController().getSelfParticipant()
        val context = utilsProvider.getControllerContainer().getPlatformUtilsProvider().getPlatformUtils().context as Context
        val view = VideoView(context)
        view.setup(utilsProvider.getControllerContainer(), self, false)
        // The preview is stored under "self" plus the id, a key apart from the plain-id camera
        // view. Any earlier preview is released before it is replaced, so at most one preview per
        // self id stays live.
        val previousValue = participantViews.get("self" + self.id)
        previousValue?.release()
        participantViews.set("self" + self.id, view)
        return view
    }

    override fun dispose() {
        Logger.info("video_utils::destroyAll")
        for (value in this.participantViews.values) {
            // Each release has its own try, so one failing view does not stop the rest from being
            // released.
            try {
                value.release()
            } catch (e : Exception){
                e.printStackTrace()
            }
        }
        this.participantViews.clear()

        for (value in this.screenShareViews.values) {
            try{
                value.release()
            }catch (e : Exception){
                e.printStackTrace()
            }
        }

        this.screenShareViews.clear()
    }

    override fun removeParticipant(participant: Participant) {
        // Only forgets the view: unlike dispose, it does not call release, and the "self"-prefixed
        // preview entry stays in place.
        this.participantViews.remove(participant.id)
    }

    override fun removeScreenShare(participant: Participant) {
        this.screenShareViews.remove(participant.id)
    }

    override fun createScreenShareView(participant: Participant): VideoView {
        if (this.cacheEnabled && this.screenShareViews.containsKey(participant.id)) {
            return this.screenShareViews.getValue(participant.id)
        } else {
            val context = utilsProvider.getControllerContainer().getPlatformUtilsProvider().getPlatformUtils().context as Context
            val view = VideoView(context)
            // The third setup argument is true only on this screen-share path.
            view.setup(utilsProvider.getControllerContainer(), participant, true)
            this.screenShareViews[participant.id] = view
            return view
        }
    }
}
