/*
 * Declares one getter per meeting subsystem, covering sockets, media, participants, polls, plugins
 * and settings, so a single object can be handed to code that needs several of them. The interface
 * holds no state and sets no call order.
 */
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
 * Single access point for the meeting subsystems.
 */
public interface MeetingComponents {
    MediaEventRegistry getMediaEventRegistry();

    Analytics getAnalytics();

    ConnectionListener getConnectionListener();

    RoomParticipants getRoomParticipants();

    ParticipantController getParticipantController();

    UtilsProvider getPlatformUtilsProvider();

    /**
     * Named for livestreaming but typed SessionController, so callers receive a session
     * controller.
     */
    SessionController getLivestreamController();

    /**
     * Returns a MeetingMediaController despite the permission-handler name.
     */
    MeetingMediaController getPermissionHandler();

    MediaController getMediaController();

    RoomApi getRoomApi();

    /**
     * Returns the MeetingParams that hold the token, room name and peer id.
     */
    MeetingParams getMeetingSession();

    ProducerManager getPeerManager();

    StreamManager getStreamManager();

    BaseController<ControllerListener> getInternalEventsEmitter();

    PollsControllerApi getPollManager();

    SocketClient getSocketClient();

    PluginsController getPlugins();

    RoomSettings getRoomSettings();

    SelfController getSelfController();

    SocketIoMessageResponseParser getMessageParser();

    RoomStateNotifier getRoomStateNotifier();

    MeetingController getMeetingController();

    ApiClient getApiClient();

}
