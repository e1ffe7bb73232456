package com.elvetro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** The start, the update check and push notices. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Also the README's start command: -Dpush_url=... and -Dmanifest=... (the release manifest
     * that the panel answers) are optional.
     */
    @Test
    public void start() throws Exception {
        String push = System.getProperty("push_url");
        String manifest = System.getProperty("manifest");
        Panel.answer("/api/app/android", "application/json",
                (manifest == null ? "{}" : manifest).getBytes());
        MainActivity activity = Panel.start(new Intent().putExtra("push_url", push));
        WebView web = Panel.webView(activity);
        String opened = shadowOf(web).getLastLoadedUrl();
        String client = shadowOf(web).getWebViewClient().getClass().getSimpleName();
        System.out.println("MainActivity opened " + opened + " with " + client);
        if (manifest != null) {
            AlertDialog dialog = awaitDialog(null);
            System.out.println(dialog == null ? "No update dialog" : "Update dialog: "
                    + shadowOf(dialog).getTitle() + " (cancelable: "
                    + shadowOf(dialog).isCancelable() + ")");
        }
        assertEquals(push == null ? "https://panel-host.example/app" : push, opened);
        assertEquals("VicorWebViewClient", client);
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        assertNotNull(notices.getNotificationChannel("avisos"));
        assertNotNull(notices.getNotificationChannel("pedidos_caja"));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /** The newest showing dialog with that title (any, for null), within five seconds. */
    private static AlertDialog awaitDialog(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            Panel.idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && (title == null
                    || title.equals(String.valueOf(shadowOf(dialog).getTitle())))) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void updateCheck() throws Exception {
        Panel.answer("/api/app/android", "application/json", "{\"latestCode\":2}".getBytes());
        MainActivity activity = Panel.start(new Intent());
        AlertDialog optional = awaitDialog("Hay una actualización de MiTienda");
        assertTrue(shadowOf(optional).isCancelable());
        optional.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Panel.idle();
        assertTrue(activity.getSharedPreferences("elvetro_update", 0).getLong("snooze_2", 0)
                > System.currentTimeMillis());

        Panel.answer("/api/app/android", "application/json",
                "{\"latestCode\":3,\"minCode\":2}".getBytes());
        UpdateChecker.check(activity);
        AlertDialog required = awaitDialog("Actualice MiTienda para continuar");
        assertFalse(shadowOf(required).isCancelable());
        required.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Panel.idle();
        assertEquals("https://panel-host.example/descargar/android",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void deliver(Intent intent) {
        Robolectric.buildService(VicorMessagingService.class, intent).create().startCommand(0, 1);
        // Each notice takes its id from the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The newest notice's tap intent, after a message with that title and url. */
    private Intent message(String title, String url, String channel, int notices) {
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", title)
                .putExtra("body", "Cliente: Ana").putExtra("url", url));
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications();
        assertEquals(notices, posted.size());
        Notification notice = posted.stream()
                .filter(n -> n.getChannelId().equals(channel)).findFirst().get();
        assertEquals("com.elvetro.app:drawable/ic_stat_elvetro",
                app.getResources().getResourceName(notice.getSmallIcon().getResId()));
        return shadowOf(notice.contentIntent).getSavedIntent();
    }

    @Test
    public void pushNotices() {
        Intent tap = message("Pedido nuevo #15", "/app/pedidos/15", "pedidos_caja", 1);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("com.elvetro.app:raw/caja_registradora",
                app.getResources().getResourceName(R.raw.caja_registradora));
        MainActivity activity = Panel.start(tap);
        WebView web = Panel.webView(activity);
        assertEquals("https://panel-host.example/app/pedidos/15", shadowOf(web).getLastLoadedUrl());

        activity.onNewIntent(message("Pago recibido", "//other.example", "avisos", 2));
        assertEquals(PushLink.HOME, shadowOf(web).getLastLoadedUrl());
        message(null, "/app", "avisos", 2);

        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN")
                .putExtra("token", "fcm_token_0123456789abcdef"));
        VicorWebViewClient.injectPushToken(web);
        Panel.idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .contains("'fcm_token_0123456789abcdef'"));
    }
}
