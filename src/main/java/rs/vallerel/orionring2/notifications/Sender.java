/*
 * A plain payload with two public fields, set once by the constructor. The map is stored as it is
 * passed, not copied.
 */
package rs.vallerel.orionring2.notifications;

import java.util.Map;

/**
 * Request body for APIService.sendNotification: the FCM "to" token and the "data" map that
 * MyFirebaseMessagingService reads back on the receiving device ("user", "icon", "body", "title",
 * "sented", "senderId").
 */
public class Sender {

    public Map<String, String> data;
    public String to;

    public Sender(Map<String, String> data, String to) {
        this.data = data;
        this.to = to;
    }
}
