/*
 * Receives data messages, turns those with a title into high-priority notifications that open
 * MainActivity at a vetted push URL, and keeps the latest push token in the elvetro_push
 * preferences for the WebView client to inject. Each message first makes sure both notification
 * channels exist, then isNewSale picks the cash-register channel or the general one. On Android 8
 * and up the sound comes from the channel; older versions get it set on each notification instead.
 */
package com.elvetro.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Native push receiver. Stores the push token and shows incoming messages as
 * notifications; tapping one opens MainActivity with the resolved push URL.
 */
public class VicorMessagingService extends FirebaseMessagingService {

    /**
     * General channel id, used for every notification that is not a new order or reservation.
     */
    static final String CHANNEL = "avisos";
    static final String PREFS = "elvetro_push";

    /**
     * Canal con sonido de caja registradora para pedidos y reservas nuevas.
     * En Android 8+ el sonido pertenece al canal, por eso va en un canal
     * aparte con su propio id.
     */
    static final String CHANNEL_CAJA = "pedidos_caja";

    /**
     * Runs on every message: creating a channel whose id already exists only updates its name and
     * description, leaving sound and importance as first set.
     */
    static void ensureChannel(Context context) {
        // Channels exist only from Android 8; older versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Pedidos, citas y pagos", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Avisos de pedidos nuevos, reservas y comprobantes de pago de su negocio");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        manager.createNotificationChannel(channel);
        NotificationChannel caja = new NotificationChannel(
                CHANNEL_CAJA, "Pedidos y reservas nuevas", NotificationManager.IMPORTANCE_HIGH);
        caja.setDescription("Suena como caja registradora cuando entra un pedido o una reserva");
        // Usage and content type mark this as a notification sound, so it plays on the
        // notification stream.
        caja.setSound(cajaSound(context),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        caja.enableVibration(true);
        // Waits 0 ms, vibrates 250, pauses 120, vibrates 250.
        caja.setVibrationPattern(new long[]{0, 250, 120, 250});
        manager.createNotificationChannel(caja);
    }

    static Uri cajaSound(Context context) {
        // Builds an android.resource URI from the package name and the numeric raw resource id.
        return Uri.parse("android.resource://" + context.getPackageName()
                + "/" + R.raw.caja_registradora);
    }

    /** "Pedido nuevo" / "Reserva nueva": sonido de caja; el resto, el de aviso. */
    static boolean isNewSale(String title) {
        // Case-sensitive substring test; title must be non-null, which onMessageReceived checks
        // before calling.
        return title.contains("Pedido nuevo") || title.contains("Reserva nueva");
    }

    @Override
    public void onNewToken(String token) {
        // Kept for injectPushToken, which reads the same key and passes it on only if
        // PushLink.validToken accepts it. apply writes asynchronously.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload is read; title, body and url come from its keys.
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body = data.get("body");
        // Messages without a title are dropped with no notification.
        if (title == null || title.isEmpty()) return;

        ensureChannel(this);
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP hands the intent to a MainActivity already on top instead of stacking a copy;
        // NEW_TASK is needed to start an activity from a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // A missing or off-path url resolves to the app home, so a tap always has a destination.
        intent.putExtra("push_url", PushLink.resolve(data.get("url")));

        // The millisecond clock modulo Integer.MAX_VALUE gives a non-negative id that differs per
        // message, so notifications do not replace each other; as the PendingIntent request code
        // it also keeps each tap's push_url from being overwritten under FLAG_UPDATE_CURRENT. Two
        // messages in the same millisecond share an id and the later replaces the earlier.
        int notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        PendingIntent tap = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Chooses the channel here and, on older Android, the per-notification sound below.
        boolean caja = isNewSale(title);
        NotificationCompat.Builder note = new NotificationCompat.Builder(
                this, caja ? CHANNEL_CAJA : CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_elvetro)
                .setColor(0xFF7C3AED)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(tap);
        // Without channels, sound and vibration are set on the notification itself, with the same
        // pattern as the caja channel.
        if (caja && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            note.setSound(cajaSound(this)).setVibrate(new long[]{0, 250, 120, 250});
        }
        try {
            NotificationManagerCompat.from(this).notify(notificationId, note.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted.
        }
    }
}
