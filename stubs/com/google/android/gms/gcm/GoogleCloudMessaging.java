// Stand-in for the old Google Cloud Messaging client (not served here): every intent it is
// asked about is reported as an ordinary message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    public static GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Ignores the intent, while the real client reads the intent's message_type extra and falls
     * back to this value.
     */
    public String getMessageType(Intent intent) {
        return MESSAGE_TYPE_MESSAGE;
    }
}
