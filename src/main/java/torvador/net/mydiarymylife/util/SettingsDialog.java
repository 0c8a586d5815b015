/*
 * Shows a one-button alert with the go_to_settings message, styled with R.style.alert. Its button
 * opens the system app-details settings screen for this app, where the user can change its
 * permissions. LocationFragment shows it when a location permission rationale is due.
 */
package torvador.net.mydiarymylife.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import torvador.net.mydiarymylife.R;

public final class SettingsDialog {

    public static void show(final Context context) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context, R.style.alert);
        builder.setMessage(R.string.go_to_settings);
        // The lambda keeps the context so the settings screen can be started from it when the
        // button is pressed.
        builder.setPositiveButton(R.string.go_to_settings_button, (dialog, which) -> {
            openAppSettings(context, dialog, which);
        });
        builder.create();
        builder.show();
    }

    private static void openAppSettings(final Context context, DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:torvador.net.mydiarymylife"));
        context.startActivity(intent);
    }
}
