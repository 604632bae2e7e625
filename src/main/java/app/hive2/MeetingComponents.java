package app.hive2;

import app.call.ProducerManager;
import base.BaseController;
import base.ControllerListener;
import app.files.UtilsProvider;
import media.MediaController;
import app.participant.RoomParticipants;
import app.plugins.PluginsController;
import app.polls.PollsControllerApi;
import settings.RoomSettings;
import socket.SocketClient;
import socket.SocketIoMessageResponseParser;
import socket.StreamManager;
import stage.Analytics;

/**
 * Single access point for the meeting subsystems. Getter names often differ from their return
 * types, e.g. getSpeakerManager returns UtilsProvider and getPresentationManager returns
 * SocketClient. Choose a getter by its type.
 */
public interface MeetingComponents {
    MediaEventRegistry getLifecycle();

    Analytics getAnalytics();

    ConnectionListener getRoomEventListener();

    RoomParticipants getRoleManager();

    ParticipantController getSessionState();

    UtilsProvider getSpeakerManager();

    SessionController getMeetingAuth();

    MeetingMediaController getPermissionHandler();

    MediaController getMediaController();

    RoomApi getRoomApi();

    MeetingParams getMeetingSession();

    ProducerManager getPeerManager();

    StreamManager getStreamManager();

    BaseController<ControllerListener> getChatRepository();

    PollsControllerApi getPollManager();

    SocketClient getPresentationManager();

    PluginsController getPlugins();

    RoomSettings getRoomSettings();

    SelfController getRoomStateStore();

    SocketIoMessageResponseParser getMessageParser();

    RoomStateNotifier getRoomStateNotifier();

    MeetingController getMeetingController();

    ApiClient getApiClient();

}
