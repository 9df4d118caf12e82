package net.dratero.photostopc;

import android.os.Build;

final class DeviceInfo {
    /**
     * True only on the SDK emulator's build values.
     */
    static boolean isEmulator() {
        return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT) || Build.FINGERPRINT.startsWith("generic");
    }
}
