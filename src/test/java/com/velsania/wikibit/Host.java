package com.velsania.wikibit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The host's part, for the start and the tests: Android starting the app, Play services delivering
 * pushes, the user tapping, and the app's Dart side on the engine's channels.
 */
public final class Host {
    private static boolean processStarted;
    public final ActivityController<MainActivity> controller;
    public final DartExecutor dart;
    /** What Dart received on each channel that it listens or handles. */
    public final Map<String, List<Object>> received = new LinkedHashMap<>();

    private Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
        dart = FlutterEngineCache.getInstance().get("my_engine_id").getDartExecutor();
    }

    /** Starts the app as Android does, with a new engine, and launches MainActivity from the launcher. */
    public static Host launch(Bundle extras) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (!processStarted) {
            // Android creates the manifest's content providers once per process, highest initOrder first.
            ProviderInfo[] providers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, Comparator.comparingInt(p -> -p.initOrder));
            for (ProviderInfo provider : providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
            processStarted = true;
        }
        Robolectric.setupContentProvider(LauncherBadgeProvider.class, "com.huawei.android.launcher.settings");
        FlutterEngineCache.getInstance().put("my_engine_id", null);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) intent.putExtras(extras);
        Host host = new Host(Robolectric.buildActivity(MainActivity.class, intent).setup());
        idle();
        return host;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dart calls a method: the answer is the success value or a Failure. */
    public Object call(String channel, String method, Object arguments) {
        Object[] answer = {new Failure("no answer", null)};
        dart.sendFromDart(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = new Failure(errorCode, errorMessage);
            }

            @Override
            public void notImplemented() {
                answer[0] = new Failure("notImplemented", null);
            }
        });
        idle();
        return answer[0];
    }

    /** Dart handles the calls that the platform makes on a method channel, or the events of an event channel. */
    public List<Object> receive(String channel) {
        List<Object> messages = received.computeIfAbsent(channel, c -> new ArrayList<>());
        dart.setDartReceiver(channel, messages::add);
        return messages;
    }

    /** Dart listens on an event channel; the list gathers its events. */
    public List<Object> listen(String channel, Object arguments) {
        List<Object> events = receive(channel);
        call(channel, "listen", arguments);
        return events;
    }

    public void cancel(String channel) {
        call(channel, "cancel", null);
        dart.setDartReceiver(channel, null);
    }

    /** Play services delivers a message to an FCM service of the app; a title or body makes it a notification message. */
    public static void push(Class<? extends Service> service, Map<String, String> data, String title, String body) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "100000000001");
        intent.putExtra("google.message_id", "0:" + System.nanoTime());
        data.forEach(intent::putExtra);
        if (title != null || body != null) {
            intent.putExtra("gcm.n.e", "1");
            intent.putExtra("gcm.n.title", title);
            intent.putExtra("gcm.n.body", body);
        }
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        idle();
    }

    /** The accelerometer gives the same sample count times, 20 ms apart. */
    public static void accelerometer(float x, float y, float z, int count) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < count; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[] {x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public static List<Notification> notifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications();
    }

    /** The user taps the newest notification: its content intent reaches the running activity. */
    public void tapNewestNotification() {
        Notification newest = notifications().stream().max(Comparator.comparingLong(n -> n.when)).orElseThrow();
        controller.newIntent(shadowOf(newest.contentIntent).getSavedIntent());
        idle();
    }

    /** The app is opened again with extras, as from a notification that FCM showed. */
    public void open(Bundle extras) {
        controller.newIntent(new Intent(controller.get().getIntent()).replaceExtras(extras));
        idle();
    }

    /** The launcher's badge provider, a part of the device: it logs and keeps each call's extras. */
    public static class LauncherBadgeProvider extends ContentProvider {
        public static final List<Bundle> calls = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Log.i("Launcher", method + " " + extras);
            calls.add(extras);
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    public static final class Failure {
        public final String code;
        public final String message;

        Failure(String code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return "error " + code + (message == null ? "" : ": " + message);
        }
    }
}
