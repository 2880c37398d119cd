/*
 * Serves the Dart method channel "com.velsania.getTokenChannel": registerWith installs a handler
 * bound to one BaseActivity, and "getToken" answers the token that MyUtils holds or the one the
 * activity supplies.
 */
package com.velsania.wikibit.plugin;

import com.velsania.wikibit.BaseActivity;
import com.velsania.wikibit.MyUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class GetTokenChannel implements MethodChannel.MethodCallHandler {
    public static String CHANNEL = "com.velsania.getTokenChannel";
    private final BaseActivity activity;

    private GetTokenChannel(BaseActivity activity) {
        this.activity = activity;
    }

    public static void registerWith(BinaryMessenger messenger, BaseActivity activity) {
        MethodChannel channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(new GetTokenChannel(activity));
    }

    /**
     * Answers the FCM token, else the one the activity hands back at once, else null.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getToken")) {
            // A one-element array is the holder the lambda can write to, since a Java lambda
            // cannot assign a local variable.
            String[] token = {MyUtils.fcmToken};
            if (token[0] == null) {
                activity.getToken(t -> token[0] = t);
            }
            // The answer is sent as soon as getToken returns, so only a token set during that call
            // reaches Dart; otherwise Dart gets null.
            result.success(token[0]);
        } else {
            // Any other method name is answered as not implemented.
            result.notImplemented();
        }
    }
}
