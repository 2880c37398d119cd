/*
 * Runs the app under Robolectric and replays a script of Dart, push and sensor actions against it.
 * It prints each action, each call's answer, and every message newly received on a channel and
 * every newly posted notification. After each action the main looper is idled, so that work the
 * action posted has run before anything is printed.
 */
package com.velsania.wikibit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.example.a_push_fcm.APushFcmMessagingService;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start (not a test; README runs it): launches the app as Android does, prints the log, and
 * plays the Dart side and Play services from the script that -Dscript names, one action a line:
 * call CHANNEL METHOD [JSON] | listen CHANNEL [JSON] | cancel CHANNEL | receive CHANNEL |
 * push MyGooglePushService|APushFcmMessagingService {"data": {...}, "notification": {"title", "body"}} |
 * tap | open {extras} | pause | resume | accel X Y Z [COUNT] | wait MS. "#" starts a comment.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Routes Robolectric's log to standard output so the app's log lines show beside the
        // script output.
        ShadowLog.stream = System.out;
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Registers an accelerometer with the shadow SensorManager before launch so that a lookup
        // for one finds it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Host host = Host.launch(null);
        Map<String, Integer> shown = new HashMap<>();
        List<Notification> posted = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            String action = line.trim();
            String[] words = action.split("\\s+");
            // A blank line splits to one empty word, so it is skipped like a comment line.
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("> " + action);
            switch (words[0]) {
                // The JSON argument starts after the three words "call CHANNEL METHOD"; with none
                // the call gets null arguments.
                case "call" -> System.out.println("< " + host.call(words[1], words[2], json(action, 3)));
                case "listen" -> host.listen(words[1], json(action, 2));
                case "cancel" -> host.cancel(words[1]);
                case "receive" -> host.receive(words[1]);
                case "push" -> {
                    Map<?, ?> message = (Map<?, ?>) json(action, 2);
                    Map<String, String> data = new HashMap<>();
                    // FCM data values are strings: an object is sent as its JSON text.
                    ((Map<?, ?>) message.get("data")).forEach((key, value) ->
                            data.put((String) key, value instanceof String ? (String) value : new JSONObject((Map<?, ?>) value).toString()));
                    // Without a "notification" object both the title and the body passed on are
                    // null.
                    Map<?, ?> notification = (Map<?, ?>) message.get("notification");
                    // Any service name other than MyGooglePushService selects
                    // APushFcmMessagingService.
                    Host.push(words[1].equals("MyGooglePushService") ? MyGooglePushService.class : APushFcmMessagingService.class, data,
                            notification == null ? null : (String) notification.get("title"),
                            notification == null ? null : (String) notification.get("body"));
                }
                case "tap" -> host.tapNewestNotification();
                case "open" -> {
                    Bundle extras = new Bundle();
                    ((Map<?, ?>) json(action, 1)).forEach((key, value) -> extras.putString((String) key, String.valueOf(value)));
                    host.open(extras);
                }
                case "pause" -> host.controller.pause();
                case "resume" -> host.controller.resume();
                // COUNT defaults to one sample when it is left out.
                case "accel" -> Host.accelerometer(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]),
                        words.length > 4 ? Integer.parseInt(words[4]) : 1);
                case "wait" -> {
                    // Idles the looper about every 20 ms until the wall-clock time has passed, so
                    // "wait 100" gives roughly five rounds of queued work a chance to run.
                    for (long end = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < end; Thread.sleep(20)) {
                        Host.idle();
                    }
                }
                default -> System.out.println("< unknown action");
            }
            // Runs whatever the action queued before the output is collected.
            Host.idle();
            host.received.forEach((channel, messages) -> {
                // shown counts the messages already printed per channel: if 3 were printed before
                // and the channel now holds 5, only indices 3 and 4 print.
                for (int i = shown.getOrDefault(channel, 0); i < messages.size(); i++) {
                    Object message = messages.get(i);
                    System.out.println("< " + channel + ": "
                            + (message instanceof MethodCall call ? call.method + " " + call.arguments : message));
                }
                shown.put(channel, messages.size());
            });
            for (Notification notification : Host.notifications()) {
                // Notifications are matched by identity against the previous round's list, so only
                // objects not seen before are printed.
                if (posted.stream().noneMatch(n -> n == notification)) {
                    System.out.println("< notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                            + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
                }
            }
            // The list is replaced by the current one, so a notification that was cancelled and
            // then posted again prints again.
            posted.clear();
            posted.addAll(Host.notifications());
        }
    }

    /** The JSON text after the given number of words, as maps, lists and values; null where there is none. */
    private static Object json(String action, int words) throws Exception {
        // The split limit keeps the JSON in one piece even if it has spaces: for "call ch m {"a":
        // 1}" with words 3, parts[3] is {"a": 1}.
        String[] parts = action.split("\\s+", words + 1);
        if (parts.length <= words) return null;
        // Text not starting with "[" is parsed as an object, so a bare value there throws
        // JSONException.
        return value(parts[words].startsWith("[") ? new JSONArray(parts[words]) : new JSONObject(parts[words]));
    }

    /**
     * Converts recursively: objects become HashMaps, arrays become Lists, JSONObject.NULL becomes
     * null, and other values pass through unchanged.
     */
    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject object) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(value(array.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
