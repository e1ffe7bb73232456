/*
 * Fetches a small JSON release manifest off the main thread, compares its codes with the installed
 * version through UpdatePolicy, and, when an update applies, shows a dialog on the UI thread.
 * check does the network work and the snooze lookup; show builds the dialog and re-shows a
 * required one after the download is opened; open picks the store listing or the download page
 * from the installer package; versionCode reads the installed code. Optional prompts are silenced
 * per release through a timestamp in the elvetro_update preferences, which show writes and check
 * reads.
 */
package com.elvetro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Reads the release manifest and opens the download page or store listing. */
final class UpdateChecker {
    private static final String ENDPOINT = "https://panel-host.example/api/app/android";
    private static final String DOWNLOAD = "https://panel-host.example/descargar/android";
    /**
     * One day in milliseconds, added to the current time when the user postpones an optional
     * update.
     */
    private static final long SNOOZE_MS = 24 * 60 * 60 * 1000L;

    private UpdateChecker() {}

    static void check(Activity activity) {
        // Network I/O is not allowed on the main thread, so the whole check runs on a plain thread
        // and only the dialog is posted back.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection =
                        (HttpURLConnection) new URL(ENDPOINT).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                if (connection.getResponseCode() != 200) return;
                StringBuilder builder = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    String line;
                    // Reading stops once 4000 characters are gathered; the test runs before each
                    // append, so one long line can still go past it. Line breaks are dropped,
                    // which JSON parsing tolerates.
                    while ((line = reader.readLine()) != null && builder.length() < 4000) {
                        builder.append(line);
                    }
                }
                JSONObject manifest = new JSONObject(builder.toString());
                // Missing fields default to 0, and decide treats 0 as absent, so an empty manifest
                // gives NONE.
                long latest = manifest.optLong("latestCode", 0);
                long required = manifest.optLong("minCode", 0);
                String notes = manifest.optString("notes", "");
                UpdatePolicy.Decision decision =
                        UpdatePolicy.decide(versionCode(activity), latest, required);
                if (decision == UpdatePolicy.Decision.NONE) return;
                SharedPreferences prefs = activity.getSharedPreferences(
                        "elvetro_update", Context.MODE_PRIVATE);
                if (decision == UpdatePolicy.Decision.OPTIONAL
                        && prefs.getLong("snooze_" + latest, 0) > System.currentTimeMillis()) {
                    return;
                }
                // Dialogs must be built on the UI thread; the lambda captures the effectively
                // final values read above.
                activity.runOnUiThread(() -> show(activity, decision, latest, notes, prefs));
            } catch (Exception ignore) {
            } finally {
                // Releases the socket on every path, a non-200 answer and a failed parse included.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    private static void show(Activity activity, UpdatePolicy.Decision decision,
                             long latest, String notes, SharedPreferences prefs) {
        // A finishing activity cannot host a dialog, so the prompt is dropped instead of shown on
        // a closing window.
        if (activity.isFinishing()) return;
        boolean required = decision == UpdatePolicy.Decision.REQUIRED;
        // A required update gets a non-cancelable dialog with no Later button, so back presses and
        // outside taps cannot close it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(required
                        ? "Actualice MiTienda para continuar"
                        : "Hay una actualización de MiTienda")
                .setMessage((notes.isEmpty() ? "" : notes + "\n\n") +
                        (required
                                ? "Esta versión ya no es compatible. Toque «Actualizar»: se descarga y Android le pedirá «Instalar»."
                                : "Toque «Actualizar»: se descarga y Android le pedirá «Instalar»."))
                .setCancelable(!required)
                .setPositiveButton("Actualizar", (d, w) -> {
                    open(activity);
                    if (required) {
                        // The positive button dismisses the dialog, so for a required update it is
                        // shown again 1.5 s later, keeping the app blocked while the download
                        // runs.
                        activity.getWindow().getDecorView().postDelayed(
                                () -> show(activity, decision, latest, notes, prefs), 1500);
                    }
                });
        if (!required) {
            // Later stores now plus one day under the per-release key that check compares against.
            dialog.setNegativeButton("Más tarde", (d, w) ->
                    prefs.edit().putLong("snooze_" + latest, System.currentTimeMillis() + SNOOZE_MS)
                            .apply());
        }
        dialog.show();
    }

    private static void open(Activity activity) {
        String installer = null;
        try {
            // Android 11 and up use the install source info; older versions use the older
            // installer query. Any failure leaves installer null and falls through to the direct
            // download page.
            installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? activity.getPackageManager()
                    .getInstallSourceInfo(activity.getPackageName())
                    .getInstallingPackageName()
                    : activity.getPackageManager()
                    .getInstallerPackageName(activity.getPackageName());
        } catch (Exception ignore) {
        }
        // Only installs from the Play Store package go to its listing; sideloaded or unknown
        // installs get the download page.
        VicorWebViewClient.openExternalFrom(activity, Uri.parse(
                "com.android.vending".equals(installer)
                        ? "https://play.google.com/store/apps/details?id=" + activity.getPackageName()
                        : DOWNLOAD));
    }

    static long versionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Android 9 and up return the full long code; older versions use the int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unreadable own package reports 0, which any positive minCode turns into REQUIRED.
            return 0;
        }
    }
}
