/*
 * A lazily created single instance answers isEmulator by first matching lower-cased Build
 * properties against known emulator markers and then, only if none match, probing a list of device
 * and library paths. A true result from either test makes the answer true. The instance keeps no
 * state besides itself, so repeated calls repeat the same checks.
 */
package com.evterel.component.utils.emulator;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Locale;

/**
 * Tells from what the device reports (build properties, emulator device files) whether the app
 * runs in an emulator.
 */
public class EmulatorCheckUtil {

    /**
     * These are the paths checkFiles probes; the existence of any one of them counts as an
     * emulator.
     */
    private static final String[] EMULATOR_FILES = {
            "/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace", "/system/bin/qemu-props", "/dev/socket/genyd", "/dev/socket/baseband_genyd"
    };

    private static EmulatorCheckUtil instance;

    private EmulatorCheckUtil() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance; the first call
     * creates it and every later call returns that same object.
     */
    public static synchronized EmulatorCheckUtil getSingleInstance() {
        if (instance == null) {
            instance = new EmulatorCheckUtil();
        }
        return instance;
    }

    /**
     * Short-circuits, so the file probes run only when the build properties give no match.
     */
    public boolean isEmulator(Context context) {
        return checkBuild() || checkFiles();
    }

    private boolean checkBuild() {
        // Every property goes through lower, so a null field becomes an empty string the checks
        // cannot throw on, and matching ignores case; e.g. a MODEL of "Android SDK built for x86"
        // matches "android sdk built for".
        String fingerprint = lower(Build.FINGERPRINT);
        String model = lower(Build.MODEL);
        String manufacturer = lower(Build.MANUFACTURER);
        String hardware = lower(Build.HARDWARE);
        String product = lower(Build.PRODUCT);
        String brand = lower(Build.BRAND);
        String device = lower(Build.DEVICE);

        // Any single marker is enough, but the brand/device pair counts only when both start with
        // "generic", so a generic brand alone does not.
        return fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator")
                || fingerprint.contains("vbox")
                || model.contains("google_sdk")
                || model.contains("emulator")
                || model.contains("android sdk built for")
                || manufacturer.contains("genymotion")
                || hardware.equals("goldfish")
                || hardware.equals("ranchu")
                || hardware.contains("vbox86")
                || hardware.contains("nox")
                || product.equals("sdk")
                || product.equals("google_sdk")
                || product.startsWith("sdk_")
                || product.contains("vbox86p")
                || product.contains("emulator")
                || product.contains("simulator")
                || (brand.startsWith("generic") && device.startsWith("generic"));
    }

    private boolean checkFiles() {
        for (String path : EMULATOR_FILES) {
            try {
                // Returns on the first existing path, so later paths are not probed.
                if (new File(path).exists()) {
                    return true;
                }
            } catch (SecurityException e) {
                // unreadable path: not evidence either way
            }
        }
        return false;
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }
}
