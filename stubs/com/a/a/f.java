/*
 * Small stand-in for a fingerprint-prompt library that is not served (kept under the obfuscated
 * names its callers use): checks of what the device and the app allow.
 */
package com.a.a;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class f {

    private f() {
    }

    /** Whether the app holds the fingerprint permission. */
    public static boolean a(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the platform SDK can do fingerprints. */
    public static boolean b() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Whether the platform has the system biometric prompt. */
    public static boolean a() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
