package com.velsania.wikibit.entity;

import java.util.Map;

/**
 * The developer payload of an FCM message, as serialized into fcm_data.
 */
public class MessageFCM {
    private final Map<String, String> data;

    public MessageFCM(Map<String, String> data) {
        this.data = data;
    }
}
