// Stand-in for the device's biometric sensor, as a Robolectric shadow of the platform's
// BiometricPrompt. Robolectric's own shadow hands back no CryptoObject on success; this one keeps
// the CryptoObject that the prompt was given and returns it when a finger is recognised. Tests and
// the example use it with @Config(shadows = ShadowBiometricSensor.class).
package device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.concurrent.Executor;

@Implements(BiometricPrompt.class)
public class ShadowBiometricSensor {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    /**
     * The cancel signal is ignored and no argument is checked here, while the platform's
     * BiometricPrompt throws IllegalArgumentException on a null argument and closes the prompt
     * when the signal is cancelled.
     */
    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        ShadowBiometricSensor.crypto = crypto;
        ShadowBiometricSensor.executor = executor;
        ShadowBiometricSensor.callback = callback;
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    /** True while a prompt is showing. */
    public static boolean isPrompting() {
        return callback != null;
    }

    /** A finger is recognised: the prompt closes with its CryptoObject. */
    public static void recognise() {
        BiometricPrompt.AuthenticationCallback current = end();
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
                crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        executor.execute(() -> current.onAuthenticationSucceeded(result));
    }

    /** A finger is not recognised: the prompt stays open for another try. */
    public static void reject() {
        BiometricPrompt.AuthenticationCallback current = callback;
        executor.execute(current::onAuthenticationFailed);
    }

    /** The prompt closes with an error, such as BIOMETRIC_ERROR_USER_CANCELED. */
    public static void error(int code, String message) {
        BiometricPrompt.AuthenticationCallback current = end();
        executor.execute(() -> current.onAuthenticationError(code, message));
    }

    private static BiometricPrompt.AuthenticationCallback end() {
        if (callback == null) {
            throw new IllegalStateException("No prompt is showing");
        }
        BiometricPrompt.AuthenticationCallback current = callback;
        callback = null;
        return current;
    }

    @Resetter
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
