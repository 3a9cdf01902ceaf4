// Stand-in for the Flutter engine's messenger (no registry serves the Flutter embedding): it routes
// each method call by channel name to the handler set for it, and plays the Dart side's part.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        // A null handler throws here; in Flutter, null unregisters the channel.
        handlers.put(channel, handler);
    }

    /** The Dart side's part: sends a method call on a channel; the reply arrives in result. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
