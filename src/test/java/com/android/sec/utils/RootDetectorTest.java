/*
 * Tests RootDetector against Robolectric's package manager and build tags and the host's real file
 * system. Each check is tried alone, and isDeviceRooted() is expected to equal the OR of all the
 * checks, so any one true check makes it true. Installed packages and set tags last only for the
 * test that sets them, but the file made in fileChecksLookInEveryPath is real and has to be
 * removed.
 */
package com.android.sec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RootDetector detector = new RootDetector(app);

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void isDeviceRootedAnswersFromItsChecks() {
        assertFalse(detector.hasTestKeys());
        assertFalse(detector.hasSuperUserApps());
        assertFalse(detector.hasRootManagerApps());
        assertFalse(detector.hasRootToolApps());
        assertFalse(detector.hasHookInstalledApps());
        assertFalse(RootDetector.hasXposedInStackTrace());
        assertFalse(detector.hasHookStackFrames());
        // The file and shell checks look at this host, which may have a su of its own.
        boolean host = detector.hasSuFile() || detector.hasMagiskFile() || detector.hasDebugProps()
                || detector.hasWritableSystemMount() || detector.hasSuInPath()
                || detector.hasHookLibraryMapped();
        assertEquals(host, detector.isDeviceRooted());

        // The tag only needs to appear somewhere in Build.TAGS: a comma list with "release-keys"
        // first still counts.
        ShadowBuild.setTags("release-keys,test-keys");
        assertTrue(detector.hasTestKeys());
        assertTrue(detector.isDeviceRooted());
    }

    @Test
    public void packageChecksFindTheirOwnKindOfApp() {
        // Installs add up through the test, so each later assert checks only the kind just
        // matched; the first shows that one superuser package alone makes isDeviceRooted true.
        install("eu.chainfire.supersu");
        assertTrue(detector.hasSuperUserApps());
        assertFalse(detector.hasRootManagerApps());
        assertFalse(detector.hasRootToolApps());
        assertTrue(detector.isDeviceRooted());

        install("com.topjohnwu.magisk");
        assertTrue(detector.hasRootManagerApps());
        install("stericson.busybox");
        assertTrue(detector.hasRootToolApps());
        install("de.robv.android.xposed.installer");
        assertTrue(detector.hasHookInstalledApps());
    }

    @Test
    public void blacklistNamesAreAddedToTheBuiltInLists() {
        // A blacklist extends the built-in lists for that call only: the same name is missed
        // without it or with an empty array, and all three package checks accept it.
        String[] blacklist = {"com.example.rooter"};
        install("com.example.rooter");
        assertFalse(detector.hasSuperUserApps());
        assertFalse(detector.hasSuperUserApps(new String[0]));
        assertTrue(detector.hasSuperUserApps(blacklist));
        assertTrue(detector.hasRootManagerApps(blacklist));
        assertTrue(detector.hasRootToolApps(blacklist));

        // A built-in match still counts when the blacklist names only an absent package, so the
        // blacklist adds to the list rather than replacing it.
        install("com.noshufou.android.su");
        assertTrue(detector.hasSuperUserApps(new String[]{"com.example.absent"}));
    }

    @Test
    public void fileChecksLookInEveryPath() throws IOException {
        // pom.xml puts target/root-path at the head of the tests' PATH, one of Const.getPaths().
        File dir = new File("target/root-path");
        // getPaths() keeps PATH entries with a trailing slash added, so the absolute path plus "/"
        // is the entry to look for.
        assertTrue(java.util.Arrays.asList(Const.getPaths()).contains(dir.getAbsolutePath() + "/"));
        File magisk = new File(dir, "magisk");
        dir.mkdirs();
        // Asserted before the file is created, so a file left over from an earlier run fails here.
        assertFalse(detector.hasMagiskFile());
        assertTrue(magisk.createNewFile());
        try {
            assertTrue(detector.hasMagiskFile());
            assertTrue(detector.hasFileInSystemPaths("magisk"));
            assertTrue(detector.isDeviceRooted());
            assertFalse(detector.hasFileInSystemPaths("no-such-binary"));
        } finally {
            magisk.delete();
        }
    }
}
