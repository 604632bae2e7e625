package model;

/** An audio room of a channel; {@code ended} is set when the room ended. */
public class AudioRoomPayload {
    private String roomUuid;
    private boolean ended;

    public String getRoomUuid() {
        return roomUuid;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }
}
