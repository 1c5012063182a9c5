/*
 * Carries one message between the database, the chat screens and a sending service. Fields are set
 * one by one through setters. The Parcel constructor and writeToParcel copy all thirteen fields in
 * one fixed order, and the boolean travels as a single byte, 1 for true and 0 for false.
 */
package rs.vallerel.orionring2.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chat message as stored in the local message table. id is the local row _id (0 for a row
 * not inserted yet) and messageId the server's message id (0 when it has none). Ints start at 0
 * and strings at null. Parcelable so it can be handed to a service in an Intent extra.
 */
public class MessageModel implements Parcelable {

    private int id;
    private int messageId;
    private String message;
    private int messageType;
    private String userID;
    private String friendId;
    private int who;
    private String time;
    private int messageStatus;
    private String displayName;
    private int direction;
    private String groupFriendId;

    /**
     * Set by the code that sends a message, from the chat's isGroup(). Nothing reads it back.
     */
    public boolean isPersonalMessage;

    /**
     * Builds an empty message to be filled field by field; besides the ints and strings,
     * isPersonalMessage starts as false.
     */
    public MessageModel() {
    }

    /**
     * Read order must match writeToParcel exactly.
     */
    protected MessageModel(Parcel in) {
        // Each read takes the next value in the parcel with no name attached, so a reordered or
        // missing line shifts every later value into the wrong field without any error. readString
        // gives back null for a string that was written as null.
        id = in.readInt();
        messageId = in.readInt();
        message = in.readString();
        messageType = in.readInt();
        userID = in.readString();
        friendId = in.readString();
        who = in.readInt();
        time = in.readString();
        messageStatus = in.readInt();
        displayName = in.readString();
        direction = in.readInt();
        groupFriendId = in.readString();
        // Any nonzero byte reads as true, and writeToParcel only ever writes 1 or 0.
        isPersonalMessage = in.readByte() != 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public int getWho() {
        return who;
    }

    public void setWho(int who) {
        this.who = who;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getGroupFriendId() {
        return groupFriendId;
    }

    public void setGroupFriendId(String groupFriendId) {
        this.groupFriendId = groupFriendId;
    }

    /**
     * Android finds this public static field by its exact name when it rebuilds a MessageModel
     * from a parcel, for example from an Intent extra.
     */
    public static final Parcelable.Creator<MessageModel> CREATOR = new Parcelable.Creator<MessageModel>() {
        @Override
        public MessageModel createFromParcel(Parcel source) {
            return new MessageModel(source);
        }

        @Override
        public MessageModel[] newArray(int size) {
            // Returns an array of nulls of the requested size, for Parcel to fill.
            return new MessageModel[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout. A new field has to be appended at the same
        // position here and in MessageModel(Parcel).
        dest.writeInt(id);
        dest.writeInt(messageId);
        dest.writeString(message);
        dest.writeInt(messageType);
        dest.writeString(userID);
        dest.writeString(friendId);
        dest.writeInt(who);
        dest.writeString(time);
        dest.writeInt(messageStatus);
        dest.writeString(displayName);
        dest.writeInt(direction);
        dest.writeString(groupFriendId);
        // The boolean is stored as one byte, 1 for true and 0 for false, and the constructor reads
        // it back as nonzero.
        dest.writeByte((byte) (isPersonalMessage ? 1 : 0));
    }
}
