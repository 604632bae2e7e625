/*
 * Exposes the chat message rows, the meeting header, the plugins bottom sheet and its rows as
 * static int constants, each equal to its R.layout entry; the private constructor keeps the class
 * from being instantiated.
 */
package dyte.uikit;

import com.belrozo.videobox.R;

/** The UI kit's layouts, as the linked resources number them. */
public final class ChatLayoutIds {

    public static final int list_item_chat_file_message = R.layout.list_item_chat_file_message;

    public static final int list_item_chat_image_message = R.layout.list_item_chat_image_message;

    public static final int list_item_chat_text_message = R.layout.list_item_chat_text_message;

    public static final int view_dyte_meeting_header = R.layout.view_dyte_meeting_header;

    public static final int bottom_sheet_plugins = R.layout.bottom_sheet_plugins;

    public static final int list_item_plugin = R.layout.list_item_plugin;

    private ChatLayoutIds() {
    }
}
