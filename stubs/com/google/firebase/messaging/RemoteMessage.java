// Stand-in for Firebase Cloud Messaging's RemoteMessage: the string extras of a delivered
// intent as the message's data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras == null) return;
        for (String key : extras.keySet()) {
            // Keeps reserved keys, unlike Firebase.
            if (extras.get(key) instanceof String value) data.put(key, value);
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
