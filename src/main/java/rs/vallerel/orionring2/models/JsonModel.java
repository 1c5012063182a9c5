/*
 * Base for JSON-serialized models. modelToJson creates an object with the given type under "type"
 * and the message class under "class", and subclasses add their own keys to that object. The
 * CLASS_* strings are the predefined message class values.
 */
package rs.vallerel.orionring2.models;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonModel {

    public static String MESSAGE_TYPE = "chat";
    public static String TYPE = "type";
    public static String CLASS = "class";
    public static String VALUES = "values";

    public static final String CLASS_MESSAGE = "message";
    public static final String CLASS_STATUS = "action";
    public static final String CLASS_CONTROL = "control";
    public static final String CLASS_NO_REPLY = "noreply";


    /**
     * Each subclass supplies the text form of its payload.
     */
    public abstract String modelToJsonString(String type, String messageClass) throws JSONException;

    public JSONObject modelToJson(String type, String messageClass) throws JSONException{
        JSONObject data=new JSONObject();
        data.put(TYPE, type);
        data.put(CLASS, messageClass);
        return data;
    }

}
