// Stand-in for the Flutter engine's DartExecutor (not served by any registry). There is no Dart VM:
// the app's Dart side is played by whoever drives the engine (the start's script, the tests) through
// the "Dart side" members below. Messages pass in process as objects, with no codec.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";
    private final Map<String, MessageHandler> messageHandlers = new HashMap<>();
    private final Map<String, Consumer<Object>> dartReceivers = new HashMap<>();
    // As the engine's channel buffers: the newest message sent before Dart receives on its channel.
    private final Map<String, Object> bufferedMessages = new HashMap<>();
    private boolean isExecutingDart;

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (isExecutingDart) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        Log.v(TAG, "Executing Dart entrypoint: " + dartEntrypoint.dartEntrypointFunctionName);
        isExecutingDart = true;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            messageHandlers.remove(channel);
        } else {
            messageHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message) {
        Consumer<Object> receiver = dartReceivers.get(channel);
        if (receiver != null) {
            receiver.accept(message);
        } else {
            bufferedMessages.put(channel, message);
        }
    }

    /** Dart side: sends a call on a channel; a channel without a handler answers notImplemented. */
    public void sendFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        if (!isExecutingDart) {
            throw new IllegalStateException("Dart is not running");
        }
        MessageHandler handler = messageHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMessage(call, reply);
        }
    }

    /** Dart side: receives what the platform sends on a channel, buffered first; null stops receiving. */
    public void setDartReceiver(String channel, Consumer<Object> receiver) {
        if (receiver == null) {
            dartReceivers.remove(channel);
            return;
        }
        dartReceivers.put(channel, receiver);
        if (bufferedMessages.containsKey(channel)) {
            receiver.accept(bufferedMessages.remove(channel));
        }
    }

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        private DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
