/*
 * Carries a user's, group's or member's details between the database, the preferences and the
 * screens, and across Intents as a Parcelable. Fields are set one at a time through setters. The
 * Parcel constructor reads back exactly the fourteen values that writeToParcel writes, in the same
 * order. Which fields matter depends on whether the object describes a user, a group or a group
 * member.
 */
package rs.vallerel.orionring2.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user, a group or a group member as kept in the local database, and the app's own profile as
 * kept by UserPrefrence. For a group, userId holds the group id. Strings start as "" rather than
 * null, so a fresh detail can be inserted into the i_user table, whose text columns are NOT NULL.
 */
public class UserDetail implements Parcelable {

    /**
     * The "" defaults hold only until a setter replaces them; passing null to a setter stores
     * null, and that null then also comes back after parcelling.
     */
    private String userId = "";
    private String name = "";
    private String image = "";
    private String phoneNo = "";
    private String phoneCode = "";
    private String status = "";
    private String email = "";
    private boolean isGroup;
    /**
     * An int flag; any value is accepted and stored as given.
     */
    private int muted;
    /**
     * Local _id of the last message of this chat; 0 when there is none.
     */
    private int messageId;
    private String lastMessage = "";
    /**
     * Text time of the last message; it is not parsed.
     */
    private String messageTime = "";
    /**
     * Set through setAdminId and read through getAdminID; note the different capitalisation. The
     * same applies to groupId and getGroupID.
     */
    private String adminId = "";
    /**
     * Only used for group members: the group they belong to.
     */
    private String groupId = "";

    public UserDetail() {
    }

    /**
     * Read order must match writeToParcel exactly.
     */
    protected UserDetail(Parcel in) {
        // Parcel values carry no names, so a missing or extra read here shifts every later value
        // into the wrong field without any error.
        userId = in.readString();
        name = in.readString();
        image = in.readString();
        phoneNo = in.readString();
        phoneCode = in.readString();
        status = in.readString();
        email = in.readString();
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        isGroup = in.readByte() != 0;
        muted = in.readInt();
        messageId = in.readInt();
        lastMessage = in.readString();
        messageTime = in.readString();
        adminId = in.readString();
        groupId = in.readString();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * For a noreply sender this holds the background image instead of an e-mail address.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    /**
     * 0 when notifications for this chat are on.
     */
    public int getMuted() {
        return muted;
    }

    public void setMuted(int muted) {
        this.muted = muted;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setMessageTime(String messageTime) {
        this.messageTime = messageTime;
    }

    public String getAdminID() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    public String getGroupID() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Android looks up this exact public static field by reflection when it rebuilds a UserDetail
     * from a parcel.
     */
    public static final Parcelable.Creator<UserDetail> CREATOR = new Parcelable.Creator<UserDetail>() {
        @Override
        public UserDetail createFromParcel(Parcel source) {
            return new UserDetail(source);
        }

        @Override
        public UserDetail[] newArray(int size) {
            return new UserDetail[size];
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
        // position here and in UserDetail(Parcel).
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(phoneNo);
        dest.writeString(phoneCode);
        dest.writeString(status);
        dest.writeString(email);
        // The boolean is written as one byte, 1 or 0.
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeInt(muted);
        dest.writeInt(messageId);
        dest.writeString(lastMessage);
        dest.writeString(messageTime);
        dest.writeString(adminId);
        dest.writeString(groupId);
    }
}
