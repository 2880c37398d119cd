// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (FCM needs Google Play services and
// Google's servers, which this machine has not): the registration token of this app install.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final String PREFERENCES = "com.google.android.gms.appid";
    private final Context context;
    private final String senderId;

    public FirebaseMessaging(Context context, String senderId) {
        this.context = context;
        this.senderId = senderId;
    }

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class);
    }

    /** Made once for this install and sender, then kept: later calls answer the same token. */
    public synchronized Task<String> getToken() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String key = "token|" + senderId;
        String token = preferences.getString(key, null);
        if (token == null) {
            token = randomId(16) + ":APA91b" + randomId(100);
            preferences.edit().putString(key, token).commit();
        }
        return Tasks.forResult(token);
    }

    private static String randomId(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
