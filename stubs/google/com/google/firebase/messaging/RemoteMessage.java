// Stand-in for Firebase Cloud Messaging's RemoteMessage: a received message, read from the extras
// of the intent that Play services delivers ("from", "gcm.n.*" notification keys, data keys).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        return Constants.MessagePayloadKeys.extractDeveloperDefinedPayload(bundle);
    }

    /** Null unless the message carries a notification ("gcm.n.e" is "1"). */
    public Notification getNotification() {
        return "1".equals(bundle.getString("gcm.n.e")) ? new Notification(bundle.getString("gcm.n.body")) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
