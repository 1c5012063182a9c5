/*
 * A mutable bean that starts empty from Java's default constructor and is filled one field at a
 * time through its setters. The getters return the last value set, and the class does not validate
 * or derive anything.
 */
package rs.vallerel.orionring2.models;

/**
 * One row of the chat list: the other party (a user or a group), the last message and its state.
 * Plain holder with no checks; strings start as null and numbers as 0.
 */
public class ChatListModel {

    private String userId;
    private String contactName;
    /**
     * 1 for a group, 0 otherwise, as stored in the is_group column.
     */
    private int isGroup;
    private String contactImagePath;
    /**
     * This is an int id; it stays 0 when it was never set.
     */
    private int lastMessageId;
    private String lastMessage;
    /**
     * Kept as text; the class does not parse it or check its format.
     */
    private String lastMessageTime;
    /**
     * Unread messages for this row; 0 until setMissedMessageCount is called.
     */
    private int missedMessageCount;
    private int status;
    private int type;
    /**
     * Stays false unless setNoReply(true) is called.
     */
    private boolean noReply;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public int getIsGroup() {
        return isGroup;
    }

    /**
     * Any int is accepted as it is; nothing limits the value to 0 or 1.
     */
    public void setIsGroup(int isGroup) {
        this.isGroup = isGroup;
    }

    public String getContactImagePath() {
        return contactImagePath;
    }

    public void setContactImagePath(String contactImagePath) {
        this.contactImagePath = contactImagePath;
    }

    public int getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(int lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(String lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public void setMissedMessageCount(int missedMessageCount) {
        this.missedMessageCount = missedMessageCount;
    }

    /**
     * Status of the last message; kept only for messages the user sent, otherwise 0.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Stored as given; the rule that it stays 0 for received messages is up to the caller.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Message type of the last message.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isNoReply() {
        return noReply;
    }

    public void setNoReply(boolean noReply) {
        this.noReply = noReply;
    }
}
