/*
 * Gathers the fixed evidence a root check compares against: package names split by the kind of
 * app, read-only mount points, and the directories to probe for binaries. The arrays are
 * constants, while getPaths() rebuilds its list from scratch on every call, so a change to PATH
 * shows in the next call.
 */
package com.android.sec.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Well-known evidence that RootDetector looks for: package names of root apps, and the places
 * where root binaries are installed.
 */
public final class Const {
    /**
     * Private so no other class can create an instance; the class only holds static members.
     */
    private Const() {
    }

    // Superuser apps, which grant root to other apps.
    public static final String[] SUPER_USER_PACKAGES = {
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
    };

    // Apps that root the device or manage its root.
    public static final String[] ROOT_MANAGER_PACKAGES = {
            "com.topjohnwu.magisk",
            "me.weishu.kernelsu",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.smedialink.oneclickroot",
            "com.zhiqupk.root.global",
            "com.alephzain.framaroot",
    };

    // Apps that need root to patch, back up or browse the system.
    public static final String[] ROOT_TOOL_PACKAGES = {
            "com.koushikdutta.rommanager",
            "com.dimonvideo.luckypatcher",
            "com.chelpus.lackypatch",
            "com.chelpus.luckypatcher",
            "com.ramdroid.appquarantine",
            "com.keramidas.TitaniumBackup",
            "stericson.busybox",
            "com.jrummy.root.browserfree",
            "com.speedsoftware.rootexplorer",
    };

    // Mount points that are read-only on a device that is not rooted.
    public static final String[] SYSTEM_MOUNT_PATHS = {
            "/system",
            "/system/bin",
            "/system/sbin",
            "/system/xbin",
            "/vendor/bin",
            "/sbin",
            "/etc",
    };

    /**
     * The directories where su, magisk and busybox binaries are installed: the well-known ones,
     * then each directory of the PATH that is not among them, every one ending in "/".
     */
    public static String[] getPaths() {
        // An ArrayList copy is needed because the list from Arrays.asList is fixed-size and add()
        // below would throw; every fixed entry ends in "/" to match the PATH entries normalised
        // below.
        List<String> paths = new ArrayList<>(Arrays.asList(
                "/data/local/",
                "/data/local/bin/",
                "/data/local/xbin/",
                "/sbin/",
                "/su/bin/",
                "/system/bin/",
                "/system/bin/.ext/",
                "/system/bin/failsafe/",
                "/system/sd/xbin/",
                "/system/usr/we-need-root/",
                "/system/xbin/",
                "/cache/",
                "/data/",
                "/dev/"));
        // getenv gives null when PATH is unset, and then only the fixed directories are returned.
        String path = System.getenv("PATH");
        if (path != null) {
            // For PATH "/usr/bin::/system/bin" this adds "/usr/bin/" and skips two entries: the
            // empty one from "::", and "/system/bin/", which is already listed. split drops a
            // trailing empty string, so a trailing colon yields nothing.
            for (String dir : path.split(":")) {
                if (dir.isEmpty()) {
                    continue;
                }
                if (!dir.endsWith("/")) {
                    dir = dir + "/";
                }
                // A linear scan, which also drops a directory repeated within PATH itself.
                if (!paths.contains(dir)) {
                    paths.add(dir);
                }
            }
        }
        return paths.toArray(new String[0]);
    }
}
