/*
 * Bridges Flutter's "arimac_flutter_vault" method channel to two vault back ends. Each method name
 * is prefixed with a VaultMode name and an underscore; onMethodCall removes the prefix and hands
 * the remaining command, with a lazily created vault, to runCommand, which answers through the
 * channel's Result. ActivityAware callbacks keep the current FragmentActivity in a field. Each
 * vault is constructed with the activity current at its first use and then cached, so later
 * reattachments don't rebuild it.
 */
package com.norbeto.arimac_flutter_vault;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class ArimacFlutterVaultPlugin implements FlutterPlugin, MethodCallHandler,ActivityAware {
  private MethodChannel channel;
  /**
   * Set and cleared by the ActivityAware callbacks below; null while no activity is attached.
   */
  private FragmentActivity activity;

  private NormalVault normalVault;
  private BiometricVault biometricVault;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "arimac_flutter_vault");
    channel.setMethodCallHandler(this);
  }

  /**
   * Creates the vault once and returns the same instance on every later call.
   */
  NormalVault getNormalVault() {
    if (normalVault == null) {
      normalVault = new NormalVault(activity);
    }
    return normalVault;
  }

  BiometricVault getBiometricVault() {
    if (biometricVault == null) {
      biometricVault = new BiometricVault(activity);
    }
    return biometricVault;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Example: "BIOMETRIC_openVault" starts with "BIOMETRIC", so the command becomes "openVault"
    // and goes to the biometric vault. Any other name goes to the normal vault; "NORMAL_isOpen"
    // becomes "isOpen", and a name without that prefix is passed on unchanged.
    if (call.method.startsWith(VaultMode.BIOMETRIC.name())) {
      String command = call.method.replaceFirst(VaultMode.BIOMETRIC.name() + "_", "");
      runCommand(getBiometricVault(), command, call, result);
    } else {
      String command = call.method.replaceFirst(VaultMode.NORMAL.name() + "_", "");
      runCommand(getNormalVault(), command, call, result);
    }

  }

  /**
   * Unknown commands, and biometric-only commands sent to a vault whose mode isn't BIOMETRIC, are
   * answered with notImplemented.
   */
  public void runCommand(Vault vault, String command, @NonNull MethodCall call, @NonNull Result result) {
    switch (command) {
      case "isSupported":
        result.success(vault.isSupported());
        break;
      case "isEnabled":
        result.success(vault.isEnabled());
        break;
      case "requestEnroll":
        if (vault.vaultMode == VaultMode.BIOMETRIC) {
          getBiometricVault().requestEnroll(activity, 0);
          result.success(true);
        } else {
          result.notImplemented();
        }
        break;
      case "openVault":
        openVault(vault, result);
        break;
      case "isOpen":
        result.success(vault.isOpen());
        break;
      case "storeData":
        storeData(vault, call, result);
        break;
      case "closeVault":
        closeVault(vault, result);
        break;
      case "retrieveData":
        retrieveData(vault, result);
        break;
      case "isDataAvailable":
        result.success(vault.isDataAvailable());
        break;
      case "clearData":
        clearData(vault, result);
        break;
      case "setBiometricPromptInfo":
        if (vault.vaultMode == VaultMode.BIOMETRIC) {
          setBiometricPromptInfo(vault, call, result);
        } else {
          result.notImplemented();
        }
        break;
      case "getBiometricState":
        if (vault.vaultMode == VaultMode.BIOMETRIC) {
          VaultError state = getBiometricVault().getBiometricState();
          result.success(state.name());
        } else {
          result.notImplemented();
        }
        break;
      case "getBiometricType":
        if (vault.vaultMode == VaultMode.BIOMETRIC) {
          if (getBiometricVault().isSupported()) {
            result.success("ANDROID_BIOMETRICS");
          } else {
            result.success("NONE");
          }
        } else {
          result.notImplemented();
        }
        break;
      default:
        result.notImplemented();
    }
  }

  private void setBiometricPromptInfo(Vault vault, @NonNull MethodCall call, @NonNull Result result) {
    String title = call.argument("title");
    String subTitle = call.argument("subTitle");
    String negativeButton = call.argument("negativeButton");
    getBiometricVault().setBiometricPromptInfo(title, subTitle, negativeButton);
    result.success(true);
  }

  private void openVault(Vault vault, @NonNull Result result) {
    // The reply is deferred until the vault calls back, so the Dart call stays pending until the
    // vault reports open or an error.
    vault.openVault(new VaultCallback() {
      @Override
      public void onVaultOpen(String mode) {
        result.success(true);
      }

      @Override
      public void onVaultError(VaultError error, String message) {
        // The VaultError name becomes the error code seen on the Dart side.
        result.error(error.name(), message, null);
      }
    });
  }


  private void closeVault(Vault vault, @NonNull Result result) {
    try {
      vault.closeVault();
      result.success(true);
    } catch (VaultException e) {
      result.error(e.vaultError.name(), e.getMessage(), null);
    }
  }


  private void storeData(Vault vault, @NonNull MethodCall call, @NonNull Result result) {
    String data = call.argument("data");
    try {
      vault.storeData(data);
      result.success(true);
    } catch (VaultException e) {
      result.error(e.vaultError.name(), e.getMessage(), null);
    }
  }

  private void retrieveData(Vault vault, @NonNull Result result) {
    String data;
    try {
      data = vault.retrieveData();
      // A null or empty payload is returned as "" so the Dart side never receives null.
      if (data == null || data.isEmpty()) {
        result.success("");
      } else {
        result.success(data);
      }
    } catch (VaultException e) {
      result.error(e.vaultError.name(), e.getMessage(), null);
    }

  }

  private void clearData(Vault vault, @NonNull Result result) {
    vault.clearData();
    result.success(true);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Detaching the handler stops the channel from delivering further calls to this plugin.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity( ActivityPluginBinding binding) {
    // The cast requires the host activity to be a FragmentActivity; any other activity type throws
    // ClassCastException here.
    this.activity = (FragmentActivity) binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    this.activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges( ActivityPluginBinding binding) {
    this.activity = (FragmentActivity) binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    this.activity = null;
  }
}
