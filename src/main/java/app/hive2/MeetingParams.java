package app.hive2;

import app.settings.MediaPermissions;
import settings.MeetingType;

/**
 * Only the auth token, room name, meeting id and peer id can be changed; all other values are read-only here.
 */
public interface MeetingParams {

    String getUserId();

    MeetingType getMeetingType();

    String getAuthToken();

    void setAuthToken(String authToken);

    String getRoomName();

    void setRoomName(String roomName);

    String getUserName();

    String getMeetingId();

    void setMeetingId(String meetingId);

    String getDisplayName();

    String getServerUrl();

    boolean isConnected();

    MeetingConfig getMediaConfig();

    String getPeerId();

    void updatePeerId(String peerId);

    MediaPermissions getMediaPermissions();

    void setRoomUuid(String roomUuid);

    void setMeetingStartedTimestamp(String startedAt);
}
