package app.hive2;

import settings.MeetingType;

/**
 * Only the auth token, room name and meeting id have setters; all other values are read-only here.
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
}
