/*
 * Plays the Flutter engine's side for the vault plugin inside Robolectric. The constructor
 * installs the keystore provider, builds a fully set-up activity and attaches the plugin to the
 * messenger and then to that activity; call() sends a MethodCall on the plugin's channel and
 * drains the main looper before returning. Reply records the last answer and counts them, so a
 * test can tell an answer still pending from one given twice.
 */
package com.allavio.selfcare.app;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.norbeto.arimac_flutter_vault.ArimacFlutterVaultPlugin;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import device.AndroidKeyStoreProvider;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Flutter engine's part, for the tests and the example: it starts the vault plugin as the
 * engine does and sends calls on its channel.
 */
public final class Engine {
    public final FragmentActivity activity;
    private final BinaryMessenger messenger = new BinaryMessenger();

    public Engine() {
        // The platform installs its keystore provider before the app runs.
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArimacFlutterVaultPlugin plugin = new ArimacFlutterVaultPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
    }

    /**
     * Sends a call with named arguments (name, value, name, value ...) on "arimac_flutter_vault"
     * and runs the main looper: the reply, or "pending" while a prompt waits.
     */
    public Reply call(String method, Object... namedArguments) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments pair up as name then value: ("data", "x") gives {data=x}, and a repeated name
        // keeps its last value. An odd count ends with a name whose value index is past the array,
        // which throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namedArguments.length; i += 2) {
            arguments.put((String) namedArguments[i], namedArguments[i + 1]);
        }
        Reply reply = new Reply();
        messenger.send("arimac_flutter_vault", new MethodCall(method, arguments), reply);
        // Draining here lets anything the plugin posts to the main thread answer before the reply
        // is returned; a biometric open still reads "pending" until the sensor is driven and
        // idle() runs again.
        idle();
        return reply;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A channel result as text; it counts its answers, since a result takes only one. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Counts every callback, since a second answer would silently overwrite text.
         */
        public int answers;
        private String text = "pending";

        @Override
        public void success(Object result) {
            answer("success: " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer("error: " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answer("notImplemented");
        }

        private void answer(String text) {
            this.text = text;
            answers++;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
