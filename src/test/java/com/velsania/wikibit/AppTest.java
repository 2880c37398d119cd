/*
 * Tests the app's Android host under Robolectric, launching MainActivity through Host. They check
 * that launch answers on the engine's channels (push token, platform version, badge) and that the
 * requested orientation follows fold states, fed through the activity's private layout callback.
 * They also cover unsubscribing from window layouts on destroy, the extras the launcher badge
 * provider receives, push payloads reaching Dart on open, and the FCM service's notification,
 * worker and new-token paths. MyUtils token fields are static and shared across tests, so tests
 * set them before relying on them.
 */
package com.velsania.wikibit;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.util.Consumer;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugin.common.MethodCall;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String BADGE = "com.velsania.fxOneSignalChannel";
    private static final String TOKEN = "com.velsania.getTokenChannel";

    @Test
    public void launchStartsTheEngineWithEveryChannelAndFetchesTheToken() throws Exception {
        // Cleared first so the token comparison below proves that launch fetched and stored the
        // FCM token.
        MyUtils.fcmToken = null;
        Host host = Host.launch(null);
        MainActivity activity = host.controller.get();
        assertTrue(activity.getApplication() instanceof FXMyApplication);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), MyUtils.fcmToken);
        assertEquals(MyUtils.fcmToken, host.call("com.wiki.push.fcm", "getToken", null));
        assertEquals("Android " + Build.VERSION.RELEASE, host.call("biz_player", "getPlatformVersion", null));
        assertEquals(MyUtils.fcmToken, host.call(TOKEN, "getToken", null));
        // A badge call answers success with a null value.
        assertNull(host.call(BADGE, "setBadge", Map.of("badge", 1)));
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void phoneWindowStaysPortraitUnlessAFoldIsFlatOrHalfOpened() throws Exception {
        MainActivity activity = Host.launch(null).controller.get();
        // A 360dp-wide phone is locked to portrait until a fold reports FLAT or HALF_OPENED; any
        // other state brings portrait back.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        layout(activity, FoldingFeature.State.FLAT);
        assertEquals(SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        layout(activity, null);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        layout(activity, FoldingFeature.State.HALF_OPENED);
        assertEquals(SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void windowOf600dpTurnsWithTheSensorUnlessAFoldSaysOtherwise() throws Exception {
        MainActivity activity = Host.launch(null).controller.get();
        // At 600dp the window follows the sensor with no layout reported, but a fold in neither
        // state still switches it to portrait.
        assertEquals(SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        layout(activity, null);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void destroyedActivityStopsListeningForWindowLayouts() throws Exception {
        // The tracker is replaced by a state flow whose subscription count shows whether the
        // activity is collecting layouts.
        MutableStateFlow<WindowLayoutInfo> layouts = StateFlowKt.MutableStateFlow(new WindowLayoutInfo(List.of()));
        WindowInfoTracker.overrideDecorator(tracker -> activity -> layouts);
        try {
            Host host = Host.launch(null);
            assertEquals(1, (int) layouts.getSubscriptionCount().getValue());
            host.controller.pause().stop().destroy();
            assertEquals(0, (int) layouts.getSubscriptionCount().getValue());
        } finally {
            // Restoring the real tracker keeps the override from reaching other tests.
            WindowInfoTracker.reset();
        }
    }

    /** androidx.window reports a folding feature in the given state (null: neither FLAT nor HALF_OPENED). */
    @SuppressWarnings("unchecked")
    private static void layout(BaseActivity activity, FoldingFeature.State state) throws Exception {
        // The callback is private to BaseActivity, so reflection hands it a layout directly
        // instead of going through a tracker.
        Field callback = BaseActivity.class.getDeclaredField("layoutStateChangeCallback");
        callback.setAccessible(true);
        // The proxy answers getState with the chosen state and null for every other method, which
        // is enough for the activity's check.
        Object fold = Proxy.newProxyInstance(AppTest.class.getClassLoader(), new Class<?>[] {FoldingFeature.class},
                (proxy, method, args) -> method.getName().equals("getState") ? state : null);
        ((Consumer<WindowLayoutInfo>) callback.get(activity)).accept(new WindowLayoutInfo(List.of((FoldingFeature) fold)));
    }

    @Test
    public void tokenChannelAnswersTheFcmTokenElseTheActivitysToken() throws Exception {
        Host host = Host.launch(null);
        // Set after launch because launch fetches the FCM token; with it cleared the channel falls
        // back to the Huawei token, and then to null.
        MyUtils.fcmToken = null;
        MyUtils.huaweiToken = "hw-token";
        assertEquals("hw-token", host.call(TOKEN, "getToken", null));
        MyUtils.huaweiToken = null;
        assertNull(host.call(TOKEN, "getToken", null));
    }

    @Test
    public void setBadgeCallsTheLaunchersBadgeProvider() throws Exception {
        Host host = Host.launch(null);
        host.call(BADGE, "setBadge", Map.of("badge", 7));
        // The newest provider call must carry the app's package, the launcher activity and the
        // badge count.
        Bundle extras = Host.LauncherBadgeProvider.calls.get(Host.LauncherBadgeProvider.calls.size() - 1);
        assertEquals("com.velsania.wikibitglobal", extras.getString("package"));
        assertEquals("com.velsania.wikibit.MainActivity", extras.getString("class"));
        assertEquals(7, extras.getInt("badgenumber"));
    }

    @Test
    public void openingFromAPushSendsItsPayloadToDartOnEitherChannelPath() throws Exception {
        Bundle extras = new Bundle();
        // The extras look like an FCM message with one custom key, f, which is the only argument
        // Dart should get.
        extras.putString("google.message_id", "0:1");
        extras.putString("from", "100000000001");
        extras.putString("f", "user-7");
        Host host = Host.launch(extras);
        List<Object> calls = host.receive(BADGE);
        host.controller.get().isGoogle = true;
        host.open(extras);
        // Launching with the extras and opening again with isGoogle set must give two calls in
        // all, each with only f.
        assertEquals(2, calls.size());
        for (Object call : calls) {
            assertEquals("onOpenIMPushNotification", ((MethodCall) call).method);
            assertEquals(Map.of("f", "user-7"), ((MethodCall) call).arguments);
        }
    }

    @Test
    public void pushServiceShowsBodiesRunsDataWorkAndLeavesThePluginsMessages() throws Exception {
        Host host = Host.launch(null);
        // Pausing takes the activity out of the foreground before the pushes arrive.
        host.controller.pause();
        Host.push(MyGooglePushService.class, Map.of("wise", "{\"push_id\":\"p-1\"}"), "Plugin", "Shown by the plugin");
        Host.push(MyGooglePushService.class, Map.of(), "No body", null);
        // After a push carrying wise data and one whose body is null, only one notification
        // exists.
        assertEquals(1, Host.notifications().size());
        Host.push(MyGooglePushService.class, Map.of(), null, "Hello");
        // The body-only push is shown under id 0, with the app's fixed title and a tap that opens
        // MainActivity.
        Notification notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class)).getNotification(0);
        assertEquals("VelsaNia Message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A data-only push with kind sync enqueues MyWorker, tagged with its class name; the loop
        // polls for up to 10 s, idling the looper between checks.
        Host.push(MyGooglePushService.class, Map.of("kind", "sync"), null, null);
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        List<WorkInfo> work = workManager.getWorkInfosByTag(MyWorker.class.getName()).get();
        for (int i = 0; i < 200 && work.get(0).getState() != WorkInfo.State.SUCCEEDED; i++) {
            Thread.sleep(50);
            Host.idle();
            work = workManager.getWorkInfosByTag(MyWorker.class.getName()).get();
        }
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());

        Robolectric.buildService(MyGooglePushService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "new-token")).create().startCommand(0, 1);
        assertEquals("new-token", MyUtils.fcmToken);
    }
}
