// Stand-in for the Flutter engine's BinaryMessenger (not served by any registry): messages pass in
// process as objects, with no codec. Dart's calls arrive as MethodCalls and are answered through a
// MethodChannel.Result.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Handles what Dart sends on the channel; null removes the handler. */
    void setMessageHandler(String channel, MessageHandler handler);

    /** Sends a message to Dart's receiver on the channel. */
    void send(String channel, Object message);

    interface MessageHandler {
        void onMessage(MethodCall message, MethodChannel.Result reply);
    }
}
