/*
 * Holds an immutable pair of flags saying whether audio and video are enabled, compared by value.
 */
package app.hive2;

final public class MeetingConfig {

    private final boolean enableAudio;

    private final boolean enableVideo;

    public MeetingConfig(boolean enableAudio, boolean enableVideo) {
        this.enableAudio = enableAudio;
        this.enableVideo = enableVideo;
    }

    public final boolean isEnableAudio() {
        return enableAudio;
    }

    public final boolean isEnableVideo() {
        return enableVideo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Because the class is final, instanceof acts as an exact type check here.
        if (!(o instanceof MeetingConfig)) {
            return false;
        }

        MeetingConfig mediaConfig = (MeetingConfig) o;

        if (enableAudio != (mediaConfig.enableAudio)) {
            return false;
        }

        return enableVideo == mediaConfig.enableVideo;
    }

    @Override
    public int hashCode() {
        // Audio is the high term: audio only hashes to 31, video only to 1, both to 32 and neither
        // to 0, so all four combinations differ.
        int result = ((enableAudio) ? 1 : 0);
        result = 31 * result + ((enableVideo) ? 1 : 0);

        return result;
    }

    @Override
    public String toString() {
        return "MeetingConfig(enableAudio=" + enableAudio + ", enableVideo=" + enableVideo + ")";
    }
}
