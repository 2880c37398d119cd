// Stand-in for Firebase's FirebaseApp (Firebase needs Google Play services and Google's servers,
// which this machine has not): named apps with their options, each with its FirebaseMessaging.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> instances = new HashMap<>();

    private final Context applicationContext;
    private final FirebaseOptions options;
    private FirebaseMessaging messaging;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    public static FirebaseApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = instances.get(name);
        if (app == null) {
            throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
        }
        return app;
    }

    /** The default app, from the google-services string resources; null where they are missing. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instances.containsKey(DEFAULT_APP_NAME)) {
            return getInstance();
        }
        FirebaseOptions options = FirebaseOptions.fromResource(context);
        return options == null ? null : initializeApp(context, options, DEFAULT_APP_NAME);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (instances.containsKey(name)) {
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options);
        instances.put(name, app);
        return app;
    }

    /** The app's components; FirebaseMessaging is the only one. */
    public synchronized <T> T get(Class<T> type) {
        if (messaging == null) {
            messaging = new FirebaseMessaging(applicationContext, options.gcmSenderId);
        }
        return type.cast(messaging);
    }
}
