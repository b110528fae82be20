// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging; not served
// here): a push message with its data payload.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The message's data payload; empty when it has none. */
    public Map<String, String> getData() {
        return data;
    }
}
