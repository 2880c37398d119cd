/*
 * Concrete Flutter activity that runs the base setup, then asynchronously fetches the FCM
 * registration token into MyUtils.fcmToken. getToken answers only from the value already held in
 * MyUtils.huaweiToken.
 */
package com.velsania.wikibit;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after base setup. The token arrives later in the listener, so MyUtils.fcmToken may
        // still be unset right after onCreate.
        getFcmToken();
    }

    @Override
    public void getToken(GetHWToken getHWToken) {
        // Nothing is delivered while the field is null. The base onCreate callback writes the
        // delivered token back into the same field, so that call leaves it unchanged.
        if (MyUtils.huaweiToken != null && getHWToken != null) {
            getHWToken.huaiWeiToken(MyUtils.huaweiToken);
            Log.i(TAG, "get token 本地");
        }
    }

    public void getFcmToken() {
        Log.d(TAG, "getFcmToken： ");
        try {
            // The try block catches only exceptions thrown while starting the request; a failed
            // task is reported in the listener and leaves MyUtils.fcmToken as it was.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    String token = task.getResult();
                    Log.d(TAG, "fcm token received");
                    MyUtils.fcmToken = token;
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "fcm token = " + e.getMessage());
        }
    }
}
