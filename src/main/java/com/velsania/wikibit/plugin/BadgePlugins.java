/*
 * Passes badge counts from Flutter to the Huawei launcher. registerWith must run first: it creates
 * the channel, stores it in the static field and installs a handler bound to the given activity,
 * whose content resolver setBadge later uses. A "setBadge" call on the channel reads the count,
 * writes it into a bundle and calls the launcher's badge content provider.
 */
package com.velsania.wikibit.plugin;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class BadgePlugins implements MethodChannel.MethodCallHandler {
    MethodChannel.Result results;
    private Activity activity;
    public static MethodChannel channel;

    public static String CHANNEL = "com.velsania.fxOneSignalChannel";

    private BadgePlugins(Activity activity) {
        this.activity = activity;
    }

    public static String TAG = "BadgePlugins";
    public static void registerWith(BinaryMessenger messenger, Activity activity) {
        channel = new MethodChannel(messenger, CHANNEL);
        BadgePlugins instance = new BadgePlugins(activity);
        channel.setMethodCallHandler(instance);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        if (call.method.equals("setBadge")) {
            try{
                // The argument is unboxed to int, so a missing or non-integer "badge" value throws
                // here and no success reply is sent.
                int badge = call.argument("badge");
                setBadge(badge);
                result.success(null);
            }catch (Exception e){

            }
        }
    }
    public void setBadge(int number) {
        Log.d(TAG, "setBadge: "+number);
        try {
            // Huawei launcher badge API
            Bundle localBundle = new Bundle();
            localBundle.putString("package", "com.velsania.wikibitglobal");
            localBundle.putString("class", "com.velsania.wikibit.MainActivity");
            localBundle.putInt("badgenumber", number);
            // The bundle names this app's package and main activity, so the launcher knows which
            // icon to badge; where this provider is absent, the call throws and the message is
            // only logged.
            activity.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, localBundle);
		} catch (Exception e) {
            Log.e(TAG,"setBadgeNum=" +e.getMessage());
		}
    }
}
