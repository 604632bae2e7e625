package dyte.uikit;

import com.belrozo.videobox.R;

/** The ids of the UI kit's views, as the linked resources number them. */
public final class ChatViewIds {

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

    private ChatViewIds() {
    }
}
