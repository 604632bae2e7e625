/*
 * Mirrors UI kit view ids from R.id as static int constants. They cover the chat image, text and
 * file message rows; the header's title, clock, live, recording, paginator, participant count and
 * switch-camera views; and the plugins sheet's container, header, list, empty message and row
 * parts. Each constant equals its R.id entry, so a lookup by either finds the same view. The
 * private constructor keeps the class from being instantiated.
 */
package dyte.uikit;

import com.belrozo.videobox.R;

/** The ids of the UI kit's views, as the linked resources number them. */
public final class ChatViewIds {

    /**
     * The image and text row ids start with chat_, while the file row ids further down put the
     * view type first.
     */
    public static final int chat_image_message_image_view = R.id.chat_image_message_image_view;

    public static final int chat_image_message_text_view_sender_name = R.id.chat_image_message_text_view_sender_name;

    public static final int chat_image_message_text_view_time = R.id.chat_image_message_text_view_time;

    public static final int chat_message_text_view = R.id.chat_message_text_view;

    public static final int chat_message_text_view_sender_name = R.id.chat_message_text_view_sender_name;

    public static final int chat_message_text_view_time = R.id.chat_message_text_view_time;

    public static final int constraintlayout_chat_file_message_file_details = R.id.constraintlayout_chat_file_message_file_details;

    public static final int dyteimagebutton_chat_file_message_download = R.id.dyteimagebutton_chat_file_message_download;

    public static final int dytelabelatom_chat_file_message_file_details = R.id.dytelabelatom_chat_file_message_file_details;

    public static final int dytelabelatom_chat_file_message_file_name = R.id.dytelabelatom_chat_file_message_file_name;

    public static final int dytelabelatom_chat_file_message_sender_name = R.id.dytelabelatom_chat_file_message_sender_name;

    public static final int dytelabelatom_chat_file_message_time = R.id.dytelabelatom_chat_file_message_time;

    /**
     * Every header id from here through the participant count ends in _dyte_header.
     */
    public static final int dytelivestreamindicator_dyte_header = R.id.dytelivestreamindicator_dyte_header;

    public static final int dytemeetingtitletextview_dyte_header = R.id.dytemeetingtitletextview_dyte_header;

    public static final int dyteclockview_dyte_header = R.id.dyteclockview_dyte_header;

    public static final int imageview_dyte_header_switch_camera = R.id.imageview_dyte_header_switch_camera;

    public static final int dyterecordingindicator_dyte_header = R.id.dyterecordingindicator_dyte_header;

    public static final int dytegridpaginatorview_dyte_header = R.id.dytegridpaginatorview_dyte_header;

    public static final int dyteparticipantcountview_dyte_header = R.id.dyteparticipantcountview_dyte_header;

    /**
     * From here on, the ids belong to the plugins sheet and its rows, and their names follow
     * neither of the earlier patterns.
     */
    public static final int clPluginsContainer = R.id.clPluginsContainer;

    public static final int header_button_close = R.id.header_button_close;

    public static final int header_text_view_title = R.id.header_text_view_title;

    public static final int plugin_image_view_activate = R.id.plugin_image_view_activate;

    public static final int plugin_image_view_icon = R.id.plugin_image_view_icon;

    public static final int plugin_text_view_name = R.id.plugin_text_view_name;

    public static final int plugins_recycler_view = R.id.plugins_recycler_view;

    public static final int plugins_text_view_no_plugins = R.id.plugins_text_view_no_plugins;

    private ChatViewIds() {
    }
}
