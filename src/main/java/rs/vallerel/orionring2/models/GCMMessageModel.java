/*
 * Builds JSON message payloads. A GCMMessageModel holds an ordered list of Values entries, and
 * modelToJson places them in an array under "values" inside the type/class object that JsonModel
 * builds. Each nested Values subclass (MessageValues, NoReplyValues, StatusValues, ControlValues)
 * turns one entry into its own flat JSONObject, using its own key constants. Callers build one or
 * more entries, pass them to a constructor, then call modelToJson or modelToJsonString with a type
 * and a message class.
 */
package rs.vallerel.orionring2.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMMessageModel extends JsonModel{
    /**
     * Starts as an empty list so the single-entry constructor can append to it. The list
     * constructor replaces it with the caller's own list rather than a copy, so later changes to
     * that list show up in the next serialization.
     */
    private List<Values> values = new ArrayList<>();

    public GCMMessageModel(List<Values> values) {
        this.values = values;
    }

    /**
     * Wraps one entry, so the values array always has length one.
     */
    public GCMMessageModel(Values values) {
        this.values.add(values);
    }

    /**
     * Returns the text form of the object built by modelToJson.
     */
    public String modelToJsonString(String type, String messageClass) throws JSONException{
        return modelToJson(type, messageClass).toString();
    }

    @Override
    public JSONObject modelToJson(String type, String messageClass) throws JSONException {
        // The parent supplies an object already holding type and class, and the values array is
        // added beside them. For example, new StatusValues("a", "1", "x", "b") with type "chat"
        // and class "action" yields
        // {"type":"chat","class":"action","values":[{"from":"a","status":"1","value":"x","to":"b"}]}.
        JSONObject data=super.modelToJson(type, messageClass);
        JSONArray jsonValuesArray = new JSONArray();
        // Entries keep list order in the array. An empty list still produces the key, with an
        // empty array.
        for(Values val : values){
            jsonValuesArray.put(val.toJson());
        }

        // VALUES is inherited from JsonModel, so the array always lands under "values".
        data.put(VALUES, jsonValuesArray);
        return data;
    }

    /**
     * Common supertype for everything placed in the values array; each subclass chooses its own
     * keys and what it writes.
     */
    public static abstract class Values{
        public abstract JSONObject toJson() throws JSONException;
    }

    /**
     * One message entry with a sender, a recipient, the text, a type, an id and a group flag.
     */
    public static class MessageValues extends Values{
        public static final String USER_FROM = "user_from";
        public static final String USER_TO = "user_to";
        public static final String MESSAGE = "message";
        public static final String TYPE = "type";
        public static final String MESSAGE_ID = "message_id";
        public static final String IS_GROUP = "is_group";
       public static final String TIME = "time";


        private String user_from;
        private String user_to;
        private String message;
        private String type;
        private String message_id;
        /**
         * Kept as an int and written as a JSON number, not a boolean.
         */
        private int is_group;

    public MessageValues(String user_from, String user_to, String message, String type, String message_id, int is_group){
        this.user_from = user_from;
        this.user_to = user_to;
        this.message = message;
        this.type = type;
        // Goes through the setter, which only assigns the field.
        this.setMessage_id(message_id);
        this.is_group = is_group;
    }

    public JSONObject toJson() throws  JSONException{
        JSONObject data = new JSONObject();
        // With org.json, putting a null value removes the key, so any null string field is simply
        // absent from the object.
        data.put(USER_FROM, user_from);
        data.put(USER_TO, user_to);
        data.put(MESSAGE, message);
        data.put(TYPE, type);
        data.put(MESSAGE_ID, message_id);
        data.put(IS_GROUP, is_group);
        return data;
    }

    /**
     * This accessor pair reads and writes user_from, the field serialized under "user_from".
     */
    public String getUser_id() {
        return user_from;
    }

    public void setUser_id(String user_id) {
        this.user_from = user_id;
    }

    /**
     * This accessor pair reads and writes user_to, the field serialized under "user_to".
     */
    public String getFriend_id() {
        return user_to;
    }

    public void setFriend_id(String friend_id) {
        this.user_to = friend_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public int getIs_group() {
        return is_group;
    }

    public void setIs_group(int is_group) {
        this.is_group = is_group;
    }
}

    /**
     * An entry carrying a message, an icon URL and the two users it passes between.
     */
    public static class NoReplyValues extends Values{
        public static final String BACKGROUND_URL = "background_url";
        public static final String ICON_URL = "icon_url";
        public static final String MESSAGE = "message";
        public static final String TYPE = "type";
        public static final String FROM = "user_from";
        public static final String TO = "user_to";

        private String icon_url;
        private String message;
        private String user_from;
        private String user_to;
        private String type;

        /**
         * Takes message before icon_url, which differs from the field order; both are strings, so
         * swapping them still compiles.
         */
        public NoReplyValues(String message, String icon_url, String user_from, String user_to, String type){
            this.message = message;
            this.icon_url = icon_url;
            this.user_from = user_from;
            this.user_to = user_to;
            this.type = type;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject data = new JSONObject();

            data.put(MESSAGE, message);
            data.put(ICON_URL, icon_url);
            data.put(FROM, user_from);
            data.put(TO, user_to);


            return data;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getIcon_url() {
            return icon_url;
        }

        public void setIcon_url(String icon_url) {
            this.icon_url = icon_url;
        }

        public String getUser_from() {
            return user_from;
        }

        public void setUser_from(String user_from) {
            this.user_from = user_from;
        }

        public String getUser_to() {
            return user_to;
        }

        public void setUser_to(String user_to) {
            this.user_to = user_to;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * A status entry between two users, carrying a status and an accompanying value. The STATUS_*
     * constants are strings, so when one is passed as status it is serialized as a JSON string
     * such as "1", not as a number.
     */
    public static class StatusValues extends Values{
        public static final String FROM = "from";
        public static final String TO = "to";
        public static final String STATUS = "status";
        public static final String VALUE = "value";
        public static final String STATUS_TYPING = "1";
        public static final String STATUS_ONLINE = "2";
        public static final String STATUS_OFFLINE = "3";
        public static final String STATUS_SENDING_IMAGE = "0";

        private String from;
        private String to;
        private String status;
        private String value;

        /**
         * The argument order is from, status, value, to, which differs from the field order. All
         * four are strings, so a misordered call still compiles.
         */
        public StatusValues(String from, String status, String value, String to){
            this.from = from;
            this.status = status;
            this.value = value;
            this.to = to;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject data = new JSONObject();

            data.put(FROM, from);
            data.put(STATUS, status);
            data.put(VALUE, value);
            data.put(TO, to);

            return data;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * An entry linking a message_id to a status between two users, with an int group flag,
     * serialized under the plain "from" and "to" keys.
     */
    public static class ControlValues extends Values{
        public static final String FROM = "from";
        public static final String TO = "to";
        public static final String IS_GROUP = "is_group";
        public static final String STATUS = "status";
        public static final String MESSAGE_ID = "message_id";


        private String message_id;
        private String status;
        private String from;
        private String to;
        private int is_group;

        /**
         * The argument order is message_id, status, from, to, is_group.
         */
        public ControlValues(String message_id, String status, String from, String to, int is_group){
            this.message_id = message_id;
            this.status = status;
            this.from = from;
            this.to = to;
            this.is_group = is_group;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject data = new JSONObject();

            data.put(MESSAGE_ID, message_id);
            data.put(STATUS, status);
            data.put(FROM, from);
            data.put(TO, to);
            data.put(IS_GROUP, is_group);

            return data;
         }

        public String getMessage_id() {
            return message_id;
        }

        public void setMessage_id(String message_id) {
            this.message_id = message_id;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public int getIs_group() {
            return is_group;
        }

        public void setIs_group(int is_group) {
            this.is_group = is_group;
        }
    }
}
