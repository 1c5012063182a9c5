/*
 * A read-only Firebase value object for one chat message, holding four strings that are exposed
 * only through getters.
 */
package rs.vallerel.orionring2.models;

/**
 * One message under the Firebase "Messages" node, read with DataSnapshot.getValue(Chat.class).
 * Firebase needs the public no-arg constructor; it fills the fields through the getters' property
 * names (sender, receiver, message, isseen).
 */
public class Chat {

    private String sender;
    private String receiver;
    private String message;
    /**
     * A string, not a boolean: "no" while the receiver has not seen the message.
     */
    private String isseen;

    public Chat() {
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the raw string, so callers compare it with "no" rather than test it as a boolean.
     */
    public String isIsseen() {
        return isseen;
    }
}
