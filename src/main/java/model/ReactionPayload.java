/*
 * Holds one reaction on a message: the reaction, message, channel, emoji and user ids, and a flag
 * telling whether the reaction was added or deleted.
 */
package model;

/** A reaction added to or deleted from a message; {@code added} tells which. */
public class ReactionPayload {
    private String reactionUuid;
    private String messageUuid;
    private String channelUuid;
    private String emojiName;
    private String unicode;
    private String userUuid;
    /**
     * Of all the fields, only the reaction id and this flag have setters. The flag defaults to
     * false, so a payload whose flag is never set reads as a deletion.
     */
    private boolean added;

    public String getReactionUuid() {
        return reactionUuid;
    }

    public void setReactionUuid(String reactionUuid) {
        this.reactionUuid = reactionUuid;
    }

    public String getMessageUuid() {
        return messageUuid;
    }

    public String getChannelUuid() {
        return channelUuid;
    }

    public String getEmojiName() {
        return emojiName;
    }

    public String getUnicode() {
        return unicode;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }
}
