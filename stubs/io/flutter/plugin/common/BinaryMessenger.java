// Stand-in for Flutter's messenger: it keeps each channel's handler by name, and its public methods
// are the Dart side's half. Values pass as plain Java objects; no codec is written.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here; Flutter's BinaryMessenger is an interface of send and setMessageHandler.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** Sends a method call to the named channel, as Dart's invokeMethod does, and returns the reply. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // An unregistered channel throws NullPointerException here, while in Flutter Dart gets a
        // MissingPluginException.
        methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Listens to the named event channel; its events go to the sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }

    /** What the Dart side gets back: a value, an error, or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (notImplemented) return "notImplemented";
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : String.valueOf(value);
        }
    }
}
