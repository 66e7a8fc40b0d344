// Stand-in for the Flutter engine's MethodCall (the engine is not on this machine): a method name
// and its arguments, a map of named values or null.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The named argument, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        // Only a Map is read here, while the engine's MethodCall also reads a JSONObject.
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
