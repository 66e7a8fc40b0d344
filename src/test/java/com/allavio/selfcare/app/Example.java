/*
 * Runs as one Robolectric test that walks through the app's parts in a fixed order and prints each
 * call with its answer instead of asserting. It covers the vault through Engine, the root checks
 * before and after faking a rooted device, the integrity request, OALib and the outline helpers on
 * Material views. The build tags and the installed package set in rootAndIntegrity stay in place
 * for the parts that run after it, since all of them share one test.
 */
package com.allavio.selfcare.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ContextThemeWrapper;
import android.view.autofill.AutofillId;
import android.view.contentcapture.ViewNode;

import com.allavio.selfcare.app.oalib.OALib;
import com.android.sec.utils.Play;
import com.android.sec.utils.RootDetector;
import com.google.android.gms.common.util.zzb$$ExternalSyntheticApiModelOutline0;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import device.ShadowBiometricSensor;

/**
 * The example (README): inside Robolectric, it does the Flutter engine's part for the vault plugin
 * and calls the other classes as the app does, printing each call with its answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBiometricSensor.class)
public class Example {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        vault();
        rootAndIntegrity();
        oaLib();
        outlines();
    }

    private static void print(String call, Object answer) {
        System.out.println(call + " -> " + answer);
    }

    private void vault() {
        Engine engine = new Engine();
        // NORMAL_retrieveData is sent twice, once while open and once after NORMAL_closeVault, to
        // show both answers; only the storeData entry gets a data argument.
        for (String method : new String[]{"NORMAL_openVault", "NORMAL_storeData", "NORMAL_retrieveData",
                "NORMAL_closeVault", "NORMAL_retrieveData", "isDataAvailable", "NORMAL_clearData"}) {
            print(method, method.endsWith("storeData")
                    ? engine.call(method, "data", "my normal secret") : engine.call(method));
        }
        // The prompt text has to be set before BIOMETRIC_openVault, which otherwise answers
        // BIOMETRIC_PROMPT_NOT_CONFIGURED.
        print("BIOMETRIC_setBiometricPromptInfo", engine.call("BIOMETRIC_setBiometricPromptInfo",
                "title", "Unlock your vault", "subTitle", "Touch the sensor", "negativeButton", "Cancel"));
        print("BIOMETRIC_getBiometricState", engine.call("BIOMETRIC_getBiometricState"));
        print("BIOMETRIC_getBiometricType", engine.call("BIOMETRIC_getBiometricType"));
        // The reply is kept because it is answered later: it prints "pending" while the prompt
        // waits, and recognise() followed by idle() then delivers success into the same object.
        Engine.Reply open = engine.call("BIOMETRIC_openVault");
        print("BIOMETRIC_openVault (prompt showing)", open);
        ShadowBiometricSensor.recognise();
        Engine.idle();
        print("BIOMETRIC_openVault (finger recognised)", open);
        print("BIOMETRIC_storeData", engine.call("BIOMETRIC_storeData", "data", "my biometric secret"));
        print("BIOMETRIC_retrieveData", engine.call("BIOMETRIC_retrieveData"));
        print("BIOMETRIC_requestEnroll", engine.call("BIOMETRIC_requestEnroll"));
        // getNextStartedActivity pops the intent the enroll call started; its action is the
        // biometric enrolment settings screen.
        print("  started", shadowOf(engine.activity).getNextStartedActivity().getAction());
        print("unknownMethod", engine.call("unknownMethod"));
    }

    private void rootAndIntegrity() {
        // One detector is asked before and after the changes below, which works because its checks
        // read the build tags and installed packages when called, not when the detector is built.
        RootDetector detector = new RootDetector(app);
        printRootChecks(detector);
        // Replaces Build.TAGS for the rest of this test; containing "test-keys" is enough for
        // hasTestKeys to answer true.
        ShadowBuild.setTags("test-keys");
        // A name from SUPER_USER_PACKAGES, so hasSuperUserApps turns true while the root manager
        // and tool checks stay false.
        PackageInfo superuser = new PackageInfo();
        superuser.packageName = "eu.chainfire.supersu";
        superuser.applicationInfo = new ApplicationInfo();
        superuser.applicationInfo.packageName = superuser.packageName;
        shadowOf(app.getPackageManager()).installPackage(superuser);
        System.out.println("(build marked with test-keys, eu.chainfire.supersu installed)");
        printRootChecks(detector);

        // apic takes a MethodChannel.Result, so a Reply catches its answer without a channel;
        // idle() lets the answer arrive before it is printed.
        Engine.Reply reply = new Engine.Reply();
        new Play(app).apic(reply);
        Engine.idle();
        print("Play.apic", reply);
    }

    private static void printRootChecks(RootDetector detector) {
        print("isDeviceRooted", detector.isDeviceRooted());
        print("  hasTestKeys", detector.hasTestKeys());
        print("  hasSuperUserApps", detector.hasSuperUserApps());
        print("  hasRootManagerApps", detector.hasRootManagerApps());
        print("  hasRootToolApps", detector.hasRootToolApps());
        print("  hasHookInstalledApps", detector.hasHookInstalledApps());
    }

    private void oaLib() {
        OALib lib = new OALib();
        print("OALib.load", lib.load(app));
        print("OALib.generate", lib.generate(app));
    }

    private void outlines() {
        // Material views check the theme of their context, so the application is wrapped with the
        // app's theme before any of them is built.
        ContextThemeWrapper context = new ContextThemeWrapper(app, R.style.AppTheme);
        print("m()", zzb$$ExternalSyntheticApiModelOutline0.m());
        print("m(path, parent)", zzb$$ExternalSyntheticApiModelOutline0.m("/nonexistent.jar", getClass().getClassLoader()));
        TextInputLayout input = new TextInputLayout(context);
        print("m(TextInputLayout)", zzb$$ExternalSyntheticApiModelOutline0.m(input));
        ViewNode.ViewStructureImpl structure = new ViewNode.ViewStructureImpl(new AutofillId(7), 0, 0);
        // These calls return nothing, so what is printed is read back from the structure and views
        // passed in.
        zzb$$ExternalSyntheticApiModelOutline0.m(input, structure, 0);
        print("m(TextInputLayout, structure, 0)", "class name " + structure.getNode().getClassName());
        zzb$$ExternalSyntheticApiModelOutline0.m$1(input, structure, 0);
        print("m$1(TextInputLayout, structure, 0)", "virtual children " + structure.getChildCount());
        AppBarLayout bar = new AppBarLayout(context);
        zzb$$ExternalSyntheticApiModelOutline0.m(bar, true);
        print("m(AppBarLayout, true)", "isKeyboardNavigationCluster " + bar.isKeyboardNavigationCluster());
        BottomNavigationItemView item = new BottomNavigationItemView(context);
        zzb$$ExternalSyntheticApiModelOutline0.m(item, false);
        print("m(NavigationBarItemView, false)", "getDefaultFocusHighlightEnabled " + item.getDefaultFocusHighlightEnabled());
    }
}
