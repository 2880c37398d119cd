/*
 * Drives APushFcmPlugin through a launched Host on the "com.wiki.push.fcm" method channel and its
 * event channel. A push while paused posts its notification at once and records delivered and
 * displayed events. While Dart listens in the foreground, a push waits for Dart's "display"
 * answer. A tap or a launch from a notification records a click and sends it to Dart once Dart
 * listens.
 */
package com.example.a_push_fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.velsania.wikibit.Host;
import com.velsania.wikibit.MyGooglePushService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class APushFcmPluginTest {
    private static final String CHANNEL = "com.wiki.push.fcm";
    /**
     * The event channel on which the plugin sends maps with "data" and "meta" to Dart.
     */
    private static final String EVENTS = "com.wiki.push.fcm.onEvent";
    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void launch() throws Exception {
        // Each test starts a fresh Host with no launch extras.
        host = Host.launch(null);
    }

    @After
    public void stopListening() {
        // Stops listening after each test, which also settles any push still waiting on Dart.
        host.cancel(EVENTS);
    }

    /**
     * Sends a data-only push: "wise" and "notification" are JSON text inside the data, and the
     * null title and body mean no FCM notification part.
     */
    private static void push(String pushId, String title, String body) throws Exception {
        Host.push(APushFcmMessagingService.class, Map.of("wise", new JSONObject().put("push_id", pushId).toString(),
                "notification", new JSONObject().put("title", title).put("body", body).toString()), null, null);
    }

    private static Map<?, ?> data(Object event) {
        return (Map<?, ?>) ((Map<?, ?>) event).get("data");
    }

    /**
     * The kind of event, such as "willPresent" or "click", is read from its "meta" map.
     */
    private static String event(Object event) {
        return (String) ((Map<?, ?>) ((Map<?, ?>) event).get("meta")).get("event");
    }

    @Test
    public void getTokenAnswersTheFcmToken() {
        // getToken answers the same token that FirebaseMessaging gives.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), host.call(CHANNEL, "getToken", null));
    }

    @Test
    public void syncConfNeedsEveryArgumentAndUploadsTheRecordedEvents() throws Exception {
        // A call with only a url and without apikey and deviceid fails with "invalid_arguments".
        assertEquals("invalid_arguments", ((Host.Failure) host.call(CHANNEL, "syncConf", Map.of("url", "http://127.0.0.1:1"))).code);
        // Pausing makes the push a background one, which records both delivered and displayed
        // events, the two events of the uploaded batch.
        host.controller.pause();
        push("p-1", "Title", "Body");
        try (PushServer server = new PushServer()) {
            PushServer.awaitUploadIdle();
            assertEquals(null, host.call(CHANNEL, "syncConf", Map.of("url", server.url(), "apikey", "key", "deviceid", "device-1")));
            server.awaitBatches(1);
            assertEquals(List.of("key"), server.apiKeys);
            assertEquals(2, server.batches.get(0).length());
            assertEquals("device-1", server.batches.get(0).getJSONObject(0).getString("device_id"));
        }
    }

    @Test
    public void backgroundPushPostsItsNotificationAndRecordsDeliveredAndDisplayed() throws Exception {
        host.controller.pause();
        host.listen(EVENTS, null);
        push("p-1", "Title", "Body");
        // A blank title falls back to "VelsaNia" and a null body to empty text.
        push("p-2", " ", null);
        List<Notification> notifications = Host.notifications();
        assertEquals(2, notifications.size());
        for (Notification notification : notifications) {
            boolean first = "Title".equals(notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(first ? "Title" : "VelsaNia", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(first ? "Body" : "", notification.extras.getString(Notification.EXTRA_TEXT));
        }
        assertEquals(new TreeSet<>(List.of("delivered:p-1", "delivered:p-2", "displayed:p-1", "displayed:p-2")),
                APushFcmCoreTest.stored(context));
        // In the background nothing is sent to Dart, even while it listens.
        assertTrue(host.received.get(EVENTS).isEmpty());
    }

    @Test
    public void foregroundPushWaitsForDartToDisplayOrDropIt() throws Exception {
        // The returned list keeps growing as events arrive, which is what the later size checks
        // read.
        List<Object> events = host.listen(EVENTS, null);
        push("p-1", "One", "First");
        push("p-2", "Two", "Second");
        push("p-3", "Three", "Third");
        assertEquals(3, events.size());
        assertEquals("willPresent", event(events.get(0)));
        assertEquals(Map.of("push_id", "p-1"), data(events.get(0)).get("wise"));
        // In the foreground nothing is posted until Dart answers.
        assertEquals(0, Host.notifications().size());
        // display false drops p-1, the number 1 is not a boolean and changes nothing, and true
        // posts p-2.
        host.call(CHANNEL, "display", Map.of("push_id", "p-1", "display", false));
        host.call(CHANNEL, "display", Map.of("push_id", "p-2", "display", 1));
        host.call(CHANNEL, "display", Map.of("push_id", "p-2", "display", true));
        assertEquals(1, Host.notifications().size());
        assertEquals("Two", Host.notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        host.cancel(EVENTS);
        // Cancelling the listener posts p-3, which was still waiting, so two notifications exist.
        assertEquals(2, Host.notifications().size());
        // p-1 was dropped, so it has a delivered event but no displayed one.
        assertEquals(new TreeSet<>(List.of("delivered:p-1", "delivered:p-2", "delivered:p-3", "displayed:p-2", "displayed:p-3")),
                APushFcmCoreTest.stored(context));
    }

    @Test
    public void messagesWithoutAPushIdAreLeftToTheApp() throws Exception {
        // Each of these values lacks a non-empty push_id, so the plugin returns false and stores
        // nothing.
        for (String wise : new String[] {null, "", "not json", "{}", "{\"push_id\":\"\"}"}) {
            Bundle extras = new Bundle();
            extras.putString("wise", wise);
            assertFalse(APushFcmPlugin.handleRemoteMessage(context, new RemoteMessage(extras)));
        }
        assertTrue(APushFcmCoreTest.stored(context).isEmpty());
    }

    @Test
    public void tapRecordsTheClickAndSendsItOnceDartListens() throws Exception {
        // The push arrives in the background and posts a notification, and resuming brings the app
        // to the foreground before the tap.
        host.controller.pause();
        Host.push(MyGooglePushService.class, Map.of("wise", "{\"push_id\":\"p-1\"}"), null, null);
        host.controller.resume();
        host.tapNewestNotification();
        // The click is recorded even though nobody listens yet.
        assertTrue(APushFcmCoreTest.stored(context).contains("clicked:p-1"));
        List<Object> events = host.listen(EVENTS, null);
        // The click held back is sent once, when listening starts.
        assertEquals(1, events.size());
        assertEquals("click", event(events.get(0)));
        assertEquals(Map.of("push_id", "p-1"), data(events.get(0)).get("wise"));
        host.tapNewestNotification();
        // A second tap while listening is sent at once.
        assertEquals(2, events.size());
    }

    @Test
    public void launchFromANotificationSendsTheClick() throws Exception {
        host.controller.pause();
        push("p-1", "Title", "Body");
        // The extras that the notification's content intent carries are the ones a launch from
        // that notification would get.
        Bundle extras = shadowOf(Host.notifications().get(0).contentIntent).getSavedIntent().getExtras();
        host.controller.destroy();
        // Relaunching with those extras after destroy makes the new Host send a click as soon as
        // Dart listens.
        host = Host.launch(extras);
        List<Object> events = host.listen(EVENTS, null);
        assertEquals(1, events.size());
        assertEquals("click", event(events.get(0)));
    }
}
