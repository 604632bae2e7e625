/*
 * Declares how a call's local media is driven: disposing and preparing it, muting and unmuting,
 * resuming, picking a device, stopping video, and reading tracks, snapshots and stats.
 */
package app.call;

import webrtc.events.LocalAudioTrack;
import webrtc.events.LocalVideoTrack;
import webrtc.events.MediaResult;

public interface CallController {
    void dispose();

    LocalAudioTrack getConfig();

    MediaResult getSnapshot();

    MediaResult getStats();

    LocalVideoTrack getTrack();

    LocalVideoTrack getVideoTrack();

    void mute();

    void prepare();

    void resume();

    void selectDevice(String deviceId);

    void stopVideo();

    void unmute();
}
