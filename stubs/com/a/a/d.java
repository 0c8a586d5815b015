/*
 * Small stand-in for a fingerprint-prompt library that is not served (kept under the obfuscated
 * names its callers use): a prompt showing a title, subtitle, description and a cancel button
 * while androidx.core's FingerprintManagerCompat listens for a finger.
 */
package com.a.a;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

public final class d {

    private final Context context;
    private final String title;
    private final String subtitle;
    private final String description;
    private final String negativeText;

    d(Context context, String title, String subtitle, String description, String negativeText) {
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.negativeText = negativeText;
    }

    /** Checks what the device allows, then shows the prompt and authenticates. */
    public void a(final com.a.a.a callback) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        if (!f.b()) {
            callback.a();
            return;
        }
        if (!f.a(context)) {
            callback.d();
            return;
        }
        if (!manager.isHardwareDetected()) {
            callback.b();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            callback.c();
            return;
        }
        final CancellationSignal cancellationSignal = new CancellationSignal();
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(subtitle + "\n\n" + description)
                .setNegativeButton(negativeText, (x, y) -> cancellationSignal.cancel())
                .setOnCancelListener(x -> cancellationSignal.cancel())
                .create();
        dialog.show();
        manager.authenticate(null, 0, cancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        dialog.dismiss();
                        if (!cancellationSignal.isCanceled()) {
                            callback.a(String.valueOf(errString));
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        dialog.setMessage(helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            FingerprintManagerCompat.AuthenticationResult result) {
                        dialog.dismiss();
                        callback.e();
                    }
                }, null);
    }

    /** Collects the prompt's texts. */
    public static final class a {
        private final Context context;
        public String a;
        public String b;
        public String c;
        public String d;

        public a(Context context) {
            this.context = context;
        }

        public com.a.a.d a() {
            return new com.a.a.d(context, a, b, c, d);
        }
    }
}
