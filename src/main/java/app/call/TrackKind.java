/*
 * Lists the four kinds of media track: camera, microphone, and the video and audio of a screen
 * share.
 */
package app.call;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TrackKind {
    CAM,
    MIC,
    SCREENSHARE_VIDEO,
    SCREENSHARE_AUDIO;

    private static final EnumEntries lookup = EnumEntriesKt.enumEntries(values());
}
