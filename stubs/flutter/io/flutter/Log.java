// Stand-in for the Flutter engine's io.flutter.Log (the engine is not on this machine): hands on
// to android.util.Log.
package io.flutter;

public final class Log {
    private Log() {}

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
