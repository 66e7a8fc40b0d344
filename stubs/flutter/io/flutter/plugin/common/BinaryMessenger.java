// Stand-in for the Flutter engine's messenger (the engine is not on this machine). Calls pass as
// objects, not encoded bytes: send delivers a call to the handler registered under the channel's
// name, and its Result goes back to the sender. A channel with no handler answers notImplemented.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a class here, while the engine's BinaryMessenger is an interface; a later handler for a
 * channel replaces the earlier one.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}
