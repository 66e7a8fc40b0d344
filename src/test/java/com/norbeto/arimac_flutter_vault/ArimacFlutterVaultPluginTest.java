/*
 * Runs the vault plugin end to end over its channel through Engine, with a fresh engine, activity
 * and plugin for each test and a shadow sensor the test drives by hand. A method's prefix, NORMAL_
 * or BIOMETRIC_, picks the vault; some unprefixed names such as isOpen and isDataAvailable are
 * answered as well, and routing() pins the names that are not. A biometric open answers only once
 * three things have happened: prompt info is set, the sensor has been made to recognise, reject or
 * fail, and Engine.idle() has delivered the callback.
 */
package com.norbeto.arimac_flutter_vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.provider.Settings;

import com.allavio.selfcare.app.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import device.ShadowBiometricSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBiometricSensor.class)
public class ArimacFlutterVaultPluginTest {
    private Engine engine;

    @Before
    public void startEngine() {
        engine = new Engine();
    }

    /**
     * Returns the reply as text, which suits calls answered at once; biometric opens use
     * engine.call directly to keep the Reply for later.
     */
    private String call(String method, Object... namedArguments) {
        return engine.call(method, namedArguments).toString();
    }

    /**
     * Needed before any biometric open, which is refused until prompt info is set, as
     * openBeforePromptInfoIsNotConfigured shows.
     */
    private void setPrompt() {
        assertEquals("success: true", call("BIOMETRIC_setBiometricPromptInfo",
                "title", "Unlock", "subTitle", "Your vault", "negativeButton", "Cancel"));
    }

    // Robolectric's BiometricManager shadow then answers BIOMETRIC_ERROR_NO_HARDWARE.
    private void noUsableBiometricSensor() {
        ShadowBiometricManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(false);
    }

    @Test
    public void normalVaultKeepsDataAcrossCloseAndReopen() {
        assertEquals("success: false", call("isDataAvailable"));
        assertEquals("success: true", call("NORMAL_openVault"));
        // The unprefixed isOpen answers true here because the normal vault was just opened.
        assertEquals("success: true", call("isOpen"));
        assertEquals("success: true", call("NORMAL_storeData", "data", "secret"));
        assertEquals("success: true", call("NORMAL_closeVault"));
        assertEquals("success: false", call("NORMAL_isOpen"));
        assertEquals("success: true", call("NORMAL_openVault"));
        // Data stored before the close comes back after reopening, so closing keeps the stored
        // entries.
        assertEquals("success: secret", call("NORMAL_retrieveData"));
        // isEnabled is true once data is stored and false after NORMAL_clearData, as the next test
        // shows.
        assertEquals("success: true", call("isEnabled"));
        assertEquals("success: true", call("isSupported"));
    }

    @Test
    public void clearDataLeavesNothingToRetrieve() {
        call("NORMAL_openVault");
        call("NORMAL_storeData", "data", "secret");
        assertEquals("success: true", call("NORMAL_clearData"));
        assertEquals("success: false", call("isDataAvailable"));
        assertEquals("success: false", call("isEnabled"));
        // The data key went with the entries, so the vault is closed; the next open wraps a new one.
        assertEquals("error: VAULT_NOT_OPEN: Vault should be in open state to save data",
                call("NORMAL_storeData", "data", "later"));
        assertEquals("success: true", call("NORMAL_openVault"));
        // The reopened vault has a new key but no entry, so retrieving answers an error, not an
        // empty value.
        assertTrue(call("NORMAL_retrieveData").startsWith("error: VAULT_RETRIEVE_ERROR"));
        // Data stored under the new key survives a close and reopen like the first.
        call("NORMAL_storeData", "data", "later");
        call("NORMAL_closeVault");
        call("NORMAL_openVault");
        assertEquals("success: later", call("NORMAL_retrieveData"));
    }

    @Test
    public void storeAndRetrieveNeedAnOpenVault() {
        assertEquals("error: VAULT_NOT_OPEN: Vault should be in open state to save data",
                call("NORMAL_storeData", "data", "secret"));
        assertEquals("error: VAULT_NOT_OPEN: Vault should be in open state to retrieve data",
                call("NORMAL_retrieveData"));
        // The save message is shared by both vaults, and a biometric store is refused as well
        // while nothing is open.
        assertEquals("error: VAULT_NOT_OPEN: Vault should be in open state to save data",
                call("BIOMETRIC_storeData", "data", "secret"));
    }

    @Test
    public void biometricPromptSetUpAndStatus() {
        setPrompt();
        // With a usable sensor, state is NONE and type is ANDROID_BIOMETRICS; noUsableBiometrics
        // shows the answers without one, and isEnabled stays false until something is stored.
        assertEquals("success: NONE", call("BIOMETRIC_getBiometricState"));
        assertEquals("success: ANDROID_BIOMETRICS", call("BIOMETRIC_getBiometricType"));
        assertEquals("success: true", call("BIOMETRIC_isSupported"));
        assertEquals("success: false", call("BIOMETRIC_isEnabled"));
    }

    @Test
    public void biometricVaultOpensThroughThePrompt() {
        setPrompt();
        Engine.Reply open = engine.call("BIOMETRIC_openVault");
        // The reply stays pending while the prompt is up, and is answered only after recognise()
        // and idle().
        assertEquals("pending", open.toString());
        assertTrue(ShadowBiometricSensor.isPrompting());
        ShadowBiometricSensor.recognise();
        Engine.idle();
        assertEquals("success: true", open.toString());
        assertEquals("success: true", call("BIOMETRIC_storeData", "data", "fingerprint secret"));
        assertEquals("success: fingerprint secret", call("BIOMETRIC_retrieveData"));
        assertEquals("success: true", call("BIOMETRIC_isEnabled"));

        // Reopening unwraps the same data key through a new prompt.
        assertEquals("success: true", call("BIOMETRIC_closeVault"));
        assertEquals("success: false", call("BIOMETRIC_isOpen"));
        open = engine.call("BIOMETRIC_openVault");
        ShadowBiometricSensor.recognise();
        Engine.idle();
        assertEquals("success: true", open.toString());
        assertEquals("success: fingerprint secret", call("BIOMETRIC_retrieveData"));
        // The unprefixed isDataAvailable answers false although the biometric vault holds data, so
        // it does not see biometric entries.
        assertEquals("success: false", call("isDataAvailable"));
        assertEquals("success: true", call("BIOMETRIC_clearData"));
        assertEquals("success: false", call("BIOMETRIC_isDataAvailable"));
        // Clearing also leaves the biometric vault closed, as it does the normal one.
        assertEquals("success: false", call("BIOMETRIC_isOpen"));
    }

    @Test
    public void openVaultWithoutACallback() {
        // Uses the vault classes without the channel to show that both accept a null callback.
        NormalVault normal = new NormalVault(engine.activity);
        normal.openVault(null);
        assertTrue(normal.isOpen());

        BiometricVault biometric = new BiometricVault(engine.activity);
        // Without prompt info, an open with a null callback shows no prompt and does not throw.
        biometric.openVault(null);
        assertFalse(ShadowBiometricSensor.isPrompting());
        biometric.setBiometricPromptInfo("Unlock", "Your vault", "Cancel");
        biometric.openVault(null);
        ShadowBiometricSensor.recognise();
        Engine.idle();
        assertTrue(biometric.isOpen());
    }

    @Test
    public void rejectedFingerKeepsThePromptAndCancelIsAnError() {
        setPrompt();
        Engine.Reply open = engine.call("BIOMETRIC_openVault");
        // A rejected finger leaves the reply pending, with the prompt still up for another try.
        ShadowBiometricSensor.reject();
        Engine.idle();
        assertEquals("pending", open.toString());
        // The error ends the wait with BIOMETRIC_AUTH_ERROR carrying the prompt's message, and
        // answers stays 1, so the rejection had not answered first.
        ShadowBiometricSensor.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        Engine.idle();
        assertTrue(open.toString(), open.toString().startsWith("error: BIOMETRIC_AUTH_ERROR: Cancelled"));
        assertEquals(1, open.answers);
        assertEquals("success: false", call("BIOMETRIC_isOpen"));
    }

    @Test
    public void openBeforePromptInfoIsNotConfigured() {
        assertEquals("error: BIOMETRIC_PROMPT_NOT_CONFIGURED: Android prompt info not configured",
                call("BIOMETRIC_openVault"));
        assertFalse(ShadowBiometricSensor.isPrompting());
    }

    @Test
    public void noUsableBiometrics() {
        // The sensor is turned off before any call, setPrompt included, so every answer below sees
        // no usable biometrics.
        noUsableBiometricSensor();
        setPrompt();
        assertEquals("success: BIOMETRIC_NOT_SUPPORTED", call("BIOMETRIC_getBiometricState"));
        assertEquals("success: NONE", call("BIOMETRIC_getBiometricType"));
        assertEquals("success: false", call("BIOMETRIC_isSupported"));
        assertEquals("error: BIOMETRIC_NOT_SUPPORTED: No biometric features available on this device.",
                call("BIOMETRIC_openVault"));
        assertFalse(ShadowBiometricSensor.isPrompting());
    }

    @Test
    public void requestEnrollAsksForTheEnrolmentScreen() {
        assertEquals("success: true", call("BIOMETRIC_requestEnroll"));
        Intent intent = shadowOf(engine.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, intent.getAction());
    }

    @Test
    public void routing() {
        // notImplemented answers unknown names and known names with the wrong prefix: enrol and
        // prompt info exist only under BIOMETRIC_, and state and type need the prefix too.
        assertEquals("notImplemented", call("unknownMethod"));
        assertEquals("notImplemented", call("BIOMETRIC_unknownMethod"));
        assertEquals("notImplemented", call("NORMAL_requestEnroll"));
        assertEquals("notImplemented", call("NORMAL_setBiometricPromptInfo", "title", "t"));
        assertEquals("notImplemented", call("getBiometricState"));
        assertEquals("notImplemented", call("getBiometricType"));
    }
}
