/*
 * Hosts a Flutter UI on one FlutterEngine that is started once, kept in FlutterEngineCache under a
 * fixed id, and returned by provideFlutterEngine to every instance. On creation and on each new
 * intent it reads push extras from the intent and, depending on MyUtils.isGoogleChannel(), either
 * sends a developer payload to Dart through BadgePlugins.channel or keeps it in fields.
 * configureFlutterEngine registers the generated plugins, GetTokenChannel and BadgePlugins on that
 * engine. A nested callback follows window layout updates and switches the requested orientation
 * between sensor and portrait by fold state or smallest width, while subclasses supply getToken.
 */
package com.velsania.wikibit;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;
import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

import com.google.firebase.messaging.Constants;
import com.google.gson.Gson;
import com.velsania.wikibit.entity.MessageFCM;
import com.velsania.wikibit.plugin.BadgePlugins;
import com.velsania.wikibit.plugin.GetTokenChannel;
import com.velsania.wikibit.util.WeakRefHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Collections;
import java.util.Map;

public abstract class BaseActivity extends FlutterActivity implements WeakRefHandler.HandleMessageImpl {
    /**
     * Cache key for the shared engine; onCreate stores under it and provideFlutterEngine reads it,
     * so both must use the same value.
     */
    private static final String ENGINE_ID = "my_engine_id";
    String TAG = "BaseActivity";

    /**
     * Static; set to the latest created instance in onCreate. The static bundle holds the launch
     * extras, and getFCMMessage may replace it with a new bundle holding only "f" and
     * "openMessageList".
     */
    public static BaseActivity mainActivity;
    public static Bundle bundle;
    public boolean isGoogle = false;
    /**
     * Both payload fields stay null unless the intent carries the matching extras.
     */
    String schemeData,jpush_data=null,fcm_data=null;
    private WeakRefHandler mHandler;
    private WindowInfoTrackerCallbackAdapter windowInfoTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pending messages on this handler are cleared in onDestroy.
        mHandler = new WeakRefHandler(this);
        // FlutterActivity attaches its engine inside super.onCreate, and provideFlutterEngine only
        // reads the cache, so the entry must exist first. Later instances reuse the running engine
        // and its Dart state instead of starting the entrypoint again.
        if (FlutterEngineCache.getInstance().get(ENGINE_ID) == null) {
            FlutterEngine flutterEngine = new FlutterEngine(this);
            flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
            FlutterEngineCache.getInstance().put(ENGINE_ID, flutterEngine);
        }
        super.onCreate(savedInstanceState);
        // No layout event has arrived yet, so the callback's empty feature list sends this call
        // down the smallest-width path.
        layoutStateChangeCallback.updateOrientation();
        setTransparentStatusBar();
        bundle = getIntent().getExtras();
        mainActivity = this;
        FXMyApplication.getFXMyApplication(getApplication()).setActivity(mainActivity);

        getJpushMessage();
        isGoogle = MyUtils.isGoogleChannel();
        // A null argument makes the chosen reader fall back to getIntent().
        if (isGoogle) {
            getGoogleSchemeIntentData(null);
        } else {
            getSchemeIntentData(null);
        }
        // The lambda stores whatever token the subclass delivers in MyUtils.huaweiToken.
        getToken(token -> MyUtils.huaweiToken = token);
        windowInfoTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(this));
        // Runnable::run runs each update on the thread that delivers it. The listener is removed
        // again in onDestroy.
        windowInfoTracker.addWindowLayoutInfoListener(this, Runnable::run, layoutStateChangeCallback);
    }

    @NonNull
    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        // Non-null in practice because onCreate fills the cache before super.onCreate asks for the
        // engine.
        return FlutterEngineCache.getInstance().get(ENGINE_ID);
    }

    private void getJpushMessage() {
        Intent intent = getIntent();
        if (intent != null) {
            jpush_data = intent.getStringExtra("jpush_data");
        }
    }

    /**
     * Turns the developer-defined part of the launch extras into a MessageFCM and stores it as
     * JSON in fcm_data, but only when that map is non-empty. An "imfrom" extra replaces the static
     * bundle, with openMessageList defaulting to false. Any exception is logged and swallowed.
     */
    private void getFCMMessage() {
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Map<String, String> map = Constants.MessagePayloadKeys.extractDeveloperDefinedPayload(extras);
                    if (map != null && map.size() > 0) {
                        MessageFCM message = new MessageFCM(map);
                        fcm_data = new Gson().toJson(message);
                    }
                    String imfrom = intent.getStringExtra("imfrom");
                    if (imfrom != null) {
                        bundle = new Bundle();
                        bundle.putString("f", imfrom);
                        bundle.putBoolean("openMessageList", intent.getBooleanExtra("openMessageList", false));
                    }
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, exception.getMessage());
        }
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // Set again here because configureFlutterEngine runs during super.onCreate, before
        // onCreate assigns isGoogle; without it this path would still see false.
        isGoogle = MyUtils.isGoogleChannel();
        registerCustomPlugin(flutterEngine);
    }

    private void registerCustomPlugin(
        @NonNull FlutterEngine flutterEngine) {
        if (flutterEngine == null) {
            Log.e(TAG, "===============注册第3方插件通道 flutterEngine========" + "null");
            return;
        }
        try {
            // Generated plugins go first, then payload reading, then the custom channels. An
            // exception at any step is logged and skips the remaining steps.
            GeneratedPluginRegistrant.registerWith(flutterEngine);
            if (isGoogle) {
                getFCMMessage();
            } else {
                getJpushMessage();
            }
            GetTokenChannel.registerWith(flutterEngine.getDartExecutor().getBinaryMessenger(), this);
            BadgePlugins.registerWith(flutterEngine.getDartExecutor().getBinaryMessenger(), this);
        } catch (Exception e) {
            Log.e(TAG, "=============== flutterEngine========" + e.getMessage());
        }
    }

    @Override
    public void onHandleMessage(@NonNull Message message) {
    }

    public abstract void getToken(GetHWToken getHWToken);


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Window bounds can change with the configuration, so the smallest-width fallback is
        // recomputed.
        layoutStateChangeCallback.updateOrientation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages and callbacks so none reach the handler after destruction.
        mHandler.removeCallbacksAndMessages(null);
        // Releases the layout listener added in onCreate, so the destroyed activity is not kept.
        windowInfoTracker.removeWindowLayoutInfoListener(layoutStateChangeCallback);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // setIntent is not called, so getIntent() still returns the launch intent; passing the new
        // intent explicitly is what forwards its payload.
        if (isGoogle) {
            getGoogleSchemeIntentData(intent);
        } else {
            getSchemeIntentData(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Forwards the FCM payload of the given intent (or the launch intent) to Flutter.
     */
    private void getGoogleSchemeIntentData(@Nullable Intent intentData) {
        // Sends the payload to Dart as "onOpenIMPushNotification" only when the map is non-empty.
        // Any exception, such as a not-yet-set BadgePlugins.channel, is caught and logged.
        try {
            Intent intent = intentData;
            if (intent == null) intent = getIntent();
            if (intent != null) {
                Log.d(TAG, "通知消息===============getGoogleSchemeIntentData========"+ intent.getExtras()+"");
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        Map<String, String> map = Constants.MessagePayloadKeys.extractDeveloperDefinedPayload(extras);
                        if (map != null && map.size() > 0) {
                            BadgePlugins.channel.invokeMethod("onOpenIMPushNotification", map);
                        }
                        Log.d(TAG, "通知消息map===============getGoogleSchemeIntentData========" + map+"=========>"+fcm_data);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "===============intent========1"+e.toString());
        }
    }

    private void setTransparentStatusBar() {
        Window window = getWindow();
        // Clearing the translucent flag and enabling system bar backgrounds is needed for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // Let the content draw behind the status bar
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Same forwarding as the Google variant but without its null check on extras; any exception is
     * caught and logged.
     */
    private void getSchemeIntentData(@Nullable Intent intentData) {
        try {
            Intent intent = intentData;
            if (intent == null) intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                Map<String, String> map = Constants.MessagePayloadKeys.extractDeveloperDefinedPayload(extras);
                if (map != null && map.size() > 0) {
                    BadgePlugins.channel.invokeMethod("onOpenIMPushNotification", map);
                }
                Log.d(TAG, "通知消息===============getSchemeIntentData========" + map);
            }
        } catch (Exception e) {
            Log.e(TAG, "===============intent========11"+e.toString());
        }
    }

    /**
     * Initialised at construction, before onCreate runs, so the orientation call in onCreate can
     * use it.
     */
    private final LayoutStateChangeCallback layoutStateChangeCallback =
            new LayoutStateChangeCallback();

    /**
     * Callback class that receives {@link WindowLayoutInfo} updates and then updates
     * the requested orientation of the activity.
     */
    class LayoutStateChangeCallback implements Consumer<WindowLayoutInfo> {
        /**
         * An empty feature list makes updateOrientation use the smallest-width fallback until a
         * real layout update arrives.
         */
        private WindowLayoutInfo layoutInfo = new WindowLayoutInfo(Collections.emptyList());

        @Override
        public void accept(WindowLayoutInfo layoutInfo) {
            this.layoutInfo = layoutInfo;
            updateOrientation();
        }

        void updateOrientation() {
            boolean stateCallbackReceived = false;
            boolean isTabletop = false;

            // Only the first FoldingFeature is checked. FLAT or HALF_OPENED allows sensor
            // rotation, and any other state keeps portrait.
            for (DisplayFeature displayFeature : layoutInfo.getDisplayFeatures()) {
                if (displayFeature instanceof FoldingFeature) {
                    stateCallbackReceived = true;
                    FoldingFeature.State state = ((FoldingFeature) displayFeature).getState();
                    isTabletop = state == FoldingFeature.State.FLAT ||
                            state == FoldingFeature.State.HALF_OPENED;
                    break;
                }
            }

            // If no folding feature is reported,
            // use stable layout dimensions instead
            if (!stateCallbackReceived) {
                WindowMetrics windowMetrics = WindowMetricsCalculator.getOrCreate()
                        .computeMaximumWindowMetrics(BaseActivity.this);

                Rect bounds = windowMetrics.getBounds();
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                float dpDensity = displayMetrics.density;
                // Uses maximum window metrics, so the result does not depend on the current window
                // size. Example: 1080x2340 px at density 2.75 gives 1080/2.75 ≈ 392.7dp, which
                // keeps portrait; 1600x2560 at density 2.0 gives 800dp, which allows rotation.
                float smallestWidthDp = Math.min(bounds.width(), bounds.height()) / dpDensity;

                // A smallest width of at least 600dp is treated like an unfolded device
                if (smallestWidthDp >= 600.0f) {
                    isTabletop = true;
                }
            }

            int newRequestedOrientation =
                    isTabletop ? SCREEN_ORIENTATION_SENSOR :
                            SCREEN_ORIENTATION_PORTRAIT;
            // Setting orientation only on change means a repeat call from onConfigurationChanged
            // finds the value already set and does nothing.
            if (getRequestedOrientation() != newRequestedOrientation) {
                setRequestedOrientation(newRequestedOrientation);
            }
        }
    }
}
