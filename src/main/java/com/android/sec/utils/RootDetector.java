/*
 * Detects signs that the Android device is rooted or that a hooking framework is present in the
 * running app. Each check works on its own: it looks at installed packages, files in the path
 * lists from Const, build tags, system properties, mount options, the current stack and the
 * process's memory map. Checks that run shell commands (getprop, mount, which) start a child
 * process and destroy it afterwards. isDeviceRooted joins most checks with a short-circuit OR, so
 * it returns true at the first check that hits.
 */
package com.android.sec.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;

public class RootDetector {
    private final Context mContext;
    /**
     * Only declared and initialised here; nothing below reads it.
     */
    private boolean loggingEnabled = true;

    public RootDetector(Context context) {
        mContext = context;
    }

    public boolean isDeviceRooted() {
        // Left to right with ||, so the cheaper in-process stack and package checks run before the
        // ones that start shell processes, and the rest are skipped once any check returns true.
        return hasXposedInStackTrace() ||
                hasHookInstalledApps() ||
                hasSuperUserApps() ||
                hasRootManagerApps() ||
                hasFileInSystemPaths("su") ||
                hasDebugProps() ||
                hasWritableSystemMount() ||
                hasTestKeys() ||
                hasSuInPath() ||
                hasMagiskFile() ||
                hasHookStackFrames() ||
                hasHookLibraryMapped()||
                hasRootToolApps();
    }

    public boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        // Build tags from a release-key build lack "test-keys", so a match means the system image
        // was signed with test keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    public boolean hasSuperUserApps() {
        return hasSuperUserApps(null);
    }

    public boolean hasSuperUserApps(String[] blacklist) {
        // A fresh ArrayList is needed because Arrays.asList gives a fixed-size list that would
        // throw on addAll.
        List<String> packages = new ArrayList<>(Arrays.asList(Const.SUPER_USER_PACKAGES));
        // A null or empty blacklist leaves only the built-in package names from Const.
        if (blacklist != null && blacklist.length > 0) {
            packages.addAll(Arrays.asList(blacklist));
        }

        return isAnyPackageInstalled(packages);
    }

    public boolean hasRootManagerApps() {
        return hasRootManagerApps(null);
    }

    public boolean hasRootManagerApps(String[] blacklist) {
        List<String> packages = new ArrayList<>();
        packages.addAll(Arrays.asList(Const.ROOT_MANAGER_PACKAGES));
        if (blacklist != null && blacklist.length > 0) {
            packages.addAll(Arrays.asList(blacklist));
        }

        return isAnyPackageInstalled(packages);
    }

    public boolean hasRootToolApps() {
        return hasRootToolApps(null);
    }

    public boolean hasRootToolApps(String[] blacklist) {
        List<String> packages = new ArrayList<>(Arrays.asList(Const.ROOT_TOOL_PACKAGES));
        if (blacklist != null && blacklist.length > 0) {
            packages.addAll(Arrays.asList(blacklist));
        }

        return isAnyPackageInstalled(packages);
    }

    public boolean hasSuFile() {
        return hasFileInSystemPaths("su");
    }

    public boolean hasMagiskFile() {
        return hasFileInSystemPaths("magisk");
    }

    public boolean hasBusyboxFile() {
        return hasFileInSystemPaths("busybox");
    }

    /**
     * Joins each directory from Const.getPaths() with name, so a path entry p yields the file
     * p/name; there is no early exit, so every path is checked and the result is true if any of
     * them exists.
     */
    public boolean hasFileInSystemPaths(String name) {
        String[] paths = Const.getPaths();
        boolean result = false;
        for (String path : paths) {
            File file = new File(path, name);
            if (file.exists()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Runs getprop and returns its stdout split into lines, or null if the command can't start,
     * gives no stream or prints nothing.
     */
    private String[] getProps() {
        InputStream stream = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            stream = process.getInputStream();
            if (stream == null) return null;
            // The "\\A" delimiter matches only the start of input, so next() returns the whole
            // output as one token; on empty output it throws NoSuchElementException, which is
            // caught so the method returns null.
            String propString = new Scanner(stream).useDelimiter("\\A").next();
            return propString.split("\n");
        } catch (IOException | NoSuchElementException e) {
            // ignore
        } finally {
            // Also closes the process's streams, and so the scanner's.
            if (process != null) process.destroy();
        }
        return null;
    }

    /**
     * Same approach as getProps but for the mount table; callers treat null as "no evidence" and
     * return false.
     */
    private String[] getMounts() {
        InputStream stream = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("mount");
            stream = process.getInputStream();
            if (stream == null) return null;
            String mountString = new Scanner(stream).useDelimiter("\\A").next();
            return mountString.split("\n");
        } catch (IOException | NoSuchElementException e) {
            // ignore
        } finally {
            // Also closes the process's streams, and so the scanner's.
            if (process != null) process.destroy();
        }
        return null;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, so reaching the next line
     * means the package exists; every name is still queried, with no early return.
     */
    private boolean isAnyPackageInstalled(List<String> packages) {
        PackageManager pm = mContext.getPackageManager();
        boolean result = false;
        for (String p : packages) {
            try {
                pm.getPackageInfo(p, 0);
                result = true;
            } catch (PackageManager.NameNotFoundException e) {
                // package not installed, continue
            }
        }
        return result;
    }

    /**
     * getprop prints lines like "[ro.secure]: [0]"; a line that contains a key and also its value
     * in brackets counts as a hit. Example: "[ro.debuggable]: [1]" contains "ro.debuggable" and
     * "[1]", so the result is true.
     */
    public boolean hasDebugProps() {
        Map<String, String> checkProps = new HashMap<>();
        checkProps.put("ro.debuggable", "1");
        checkProps.put("ro.secure", "0");
        String[] lines = getProps();
        if (lines == null) {
            return false;
        }

        boolean result = false;
        for (String line : lines) {
            for (String key : checkProps.keySet()) {
                if (line.contains(key)) {
                    String badValue = "[" + checkProps.get(key) + "]";
                    if (line.contains(badValue)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Expects mount lines of the form "device on mountpoint type fs (options)", so field 2 is the
     * mount point and field 5 the option list.
     */
    public boolean hasWritableSystemMount() {
        String[] lines = getMounts();
        if (lines == null) {
            return false;
        }
        boolean result = false;
        for (String line : lines) {

            String[] args = line.split(" ");
            // Lines with fewer than six space-separated fields can't hold both fields and are
            // skipped.
            if (args.length < 6) {
                continue;
            }

            String mountPoint = args[2];
            String mountOptions = args[5];
            for (String path : Const.SYSTEM_MOUNT_PATHS) {
                if (mountPoint.equalsIgnoreCase(path)) {
                    // Example: for "/dev/block/x on /system type ext4 (rw,seclabel)", args[5] is
                    // "(rw,seclabel)" and becomes "rw,seclabel", whose "rw" option sets the
                    // result.
                    mountOptions = mountOptions.replace("(", "").replace(")", "");
                    String[] opts = mountOptions.split(",");
                    for (String opt : opts) {
                        if (opt.equalsIgnoreCase("rw")) {
                            result = true;
                            // Leaves only the option loop; the remaining paths and lines are still
                            // scanned.
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public boolean hasSuInPath() {
        Process process = null;
        boolean result = false;
        try {
            // `which su` prints the path of su when it is on PATH and prints nothing otherwise, so
            // any first line of output counts as found.
            process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                result = true;
            }
        } catch (Throwable t) {

        } finally {
            if (process != null) process.destroy();
        }
        return result;
    }

    /**
     * Returns true as soon as one suspicious frame is found; a clean stack falls through to false.
     */
    public boolean hasHookStackFrames() {
        // Throw to capture the current call stack and look for hooking frameworks in it
        try {
            throw new Exception("Test");
        } catch (Exception t) {
            int zygoteInitCount = 0;
            for (StackTraceElement element : t.getStackTrace()) {
                if (element.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                    zygoteInitCount++;
                    // A second ZygoteInit frame in the same stack is treated as a sign of hooking.
                    if (zygoteInitCount == 2) {
                        return true;
                    }
                }
                if (element.getClassName().equals("com.saurik.substrate.MS$2") &&
                        element.getMethodName().equals("invoked")) {
                    return true;
                }
                if (element.getClassName().equals("de.robv.android.xposed.XposedBridge") &&
                        element.getMethodName().equals("main")) {
                    return true;
                }
                if (element.getClassName().equals("de.robv.android.xposed.XposedBridge") &&
                        element.getMethodName().equals("handleHookedMethod")) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Each line of /proc/<pid>/maps ends with the mapped file's path; lines ending in .so or .jar
     * are kept.
     */
    public boolean hasHookLibraryMapped() {
        try {
            Set<String> libs = new HashSet<>();
            int pid = android.os.Process.myPid();
            String fileName = "/proc/" + pid + "/maps";
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.endsWith(".so") || line.endsWith(".jar")) {
                    // The path is the text after the last space; the Set removes duplicates, since
                    // one file is often mapped in several regions.
                    int n = line.lastIndexOf(" ");
                    libs.add(line.substring(n + 1));
                }
            }
            reader.close();
            for (String lib : libs) {
                if (lib.contains("com.saurik.substrate")) {
                    return true;
                }
                if (lib.contains("XposedBridge.jar")) {
                    return true;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return false;
    }

    /**
     * Scans the full installed-application list for two hooking-framework package names, returning
     * on the first match; any exception from the package manager yields false.
     */
    public boolean hasHookInstalledApps() {
        try {
            PackageManager pm = mContext.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo applicationInfo : packages) {
                if (applicationInfo.packageName.equals("de.robv.android.xposed.installer")) {
                    return true;
                }
                if (applicationInfo.packageName.equals("com.saurik.substrate")) {
                    return true;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return false;
    }

    /**
     * Static, so it needs no Context; contains() also matches nested classes whose names start
     * with the XposedBridge class name.
     */
    public static boolean hasXposedInStackTrace() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            String className = element.getClassName();
            if (className != null && className.contains("de.robv.android.xposed.XposedBridge")) {
                return true;
            }
        }
        return false;
    }

}
