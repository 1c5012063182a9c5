/*
 * One public chat message that can move three ways: toJson serializes it as an entry, the toModel
 * overloads rebuild it from JSON, and Parcelable passes it between Android components. The Parcel
 * constructor and writeToParcel must handle the same five fields in the same order. CREATOR is the
 * hook Android uses to rebuild instances from a Parcel.
 */
package rs.vallerel.orionring2.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicChatMessageModel extends GCMMessageModel.Values implements Parcelable{
	public static final String PUBLIC_CHAT_MESSAGE_ID = "chat_message_id";
	public static final String PUBLIC_CHAT_MESSAGE_TIME = "chat_message_time";
	public static final String PUBLIC_CHAT_MESSAGE = "chat_message";
	public static final String PUBLIC_CHAT_MESSAGE_ID_USER = "chat_message_id_user";
	public static final String PUBLIC_CHAT_MESSAGE_ID_CHAT = "chat_message_id_chat";
	
	public int id;
	public String time;
	public String message;
	public int id_user;
	public int id_public_chat;
		
	public PublicChatMessageModel(int id, String time, String message, int id_user, int id_public_chat) {
		super();
		this.id = id;
		this.time = time;
		this.message = message;
		this.id_user = id_user;
		this.id_public_chat = id_public_chat;
	}
	
	/**
	 * Leaves the ints at zero and the strings null, ready to be filled by toModel.
	 */
	public PublicChatMessageModel() {
		super();
	}
	
	/**
	 * Reads int, string, string, int, int, mirroring writeToParcel. A change to one order must be
	 * made to the other, or values shift into the wrong fields.
	 */
	public PublicChatMessageModel(Parcel p) {
		id = p.readInt();
		time = p.readString();
		message = p.readString();
		id_user = p.readInt();
		id_public_chat = p.readInt();
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId_user() {
		return id_user;
	}

	public void setId_user(int id_user) {
		this.id_user = id_user;
	}

	public int getId_public_chat() {
		return id_public_chat;
	}

	public void setId_public_chat(int id_public_chat) {
		this.id_public_chat = id_public_chat;
	}

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject data=new JSONObject();
   		data.put(PUBLIC_CHAT_MESSAGE_ID, id);
   		data.put(PUBLIC_CHAT_MESSAGE_TIME, time);
   		data.put(PUBLIC_CHAT_MESSAGE, message);
   		data.put(PUBLIC_CHAT_MESSAGE_ID_USER, id_user);
   		data.put(PUBLIC_CHAT_MESSAGE_ID_CHAT, id_public_chat);
   		return data;
	}

	/**
	 * Reads each value with getString and parses the ints with Integer.valueOf, so both 7 and "7"
	 * under chat_message_id give id 7. A missing key or a non-numeric id stops at that step and
	 * prints the stack trace. Fields set before it keep their new values, later fields keep their
	 * old ones, and no exception reaches the caller.
	 */
	public void toModel(JSONObject data) {
		try {
			this.setId(Integer.valueOf(data.getString(PUBLIC_CHAT_MESSAGE_ID)));
			this.setTime(data.getString(PUBLIC_CHAT_MESSAGE_TIME));
			this.setMessage(data.getString(PUBLIC_CHAT_MESSAGE));
			this.setId_user(Integer.valueOf(data.getString(PUBLIC_CHAT_MESSAGE_ID_USER)));
			this.setId_public_chat(Integer.valueOf(data.getString(PUBLIC_CHAT_MESSAGE_ID_CHAT)));
		
		} catch (NumberFormatException e) {			
			e.printStackTrace();
		} catch (JSONException e) {	
			e.printStackTrace();
		}
	}
	
	/**
	 * Android requires this static field to rebuild instances; createFromParcel delegates to the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<PublicChatMessageModel> CREATOR = new Parcelable.Creator<PublicChatMessageModel>() { 
		@Override
        public PublicChatMessageModel[] newArray(int size) {     
			return new PublicChatMessageModel[size];       
		}
   
		@Override
		public PublicChatMessageModel createFromParcel(Parcel source) {
			return new PublicChatMessageModel(source);
		}
	};

	/**
	 * Zero means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.time);
		dest.writeString(this.message);
		dest.writeInt(this.id_user);
		dest.writeInt(this.id_public_chat);
	}

	/**
	 * Parses the text and delegates to the JSONObject overload. Malformed JSON is printed and
	 * leaves the object unchanged.
	 */
	public void toModel(String publicJson) {
		try {
			this.toModel(new JSONObject(publicJson));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
