/*
 * Runs as a foreground service that asks the santral server every two seconds, on a background
 * thread, whether a call is ringing for the extension saved in shared preferences. Each answer is
 * posted to the main thread. The first ringing answer starts a looping ringtone, a repeating
 * vibration and a high-priority call notification whose full-screen intent opens MainActivity, and
 * a not-ringing answer stops them again. The static ringtone and stopRingingAlert let any Context
 * silence the alert without holding the service. Destroying the service shuts the poller down and
 * silences the alert.
 */
package com.zalbetor.santral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// Rings for the saved extension's calls, polled from the santral server.
public class KapiCallWakeService extends Service {
    private static final int SERVICE_NOTIFICATION_ID = 1;
    private static final int CALL_NOTIFICATION_ID    = 2;

    /**
     * Static so that the static stopRingingAlert, given any Context, can stop the ringtone that
     * startRingingAlert started in this service.
     */
    private static Ringtone ringtone;

    /**
     * Poll answers are applied through this handler, so the poller's changes to alertedForCall and
     * the alert always run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScheduledExecutorService poller;
    /**
     * Written by onStartCommand on the main thread and read by the poller thread, hence volatile;
     * while it is empty no request is sent.
     */
    private volatile String ext = "";
    // Set once a call has rung; cleared only when the server says that no call rings.
    private boolean alertedForCall = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // setExtension starts the service again with a new extension, so it is read on every start.
        ext = getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getString("ext", "");
        // The ongoing notification uses a low-importance "Santral" channel, separate from the
        // high-importance channel for calls, so waiting for calls makes no sound.
        startForeground(SERVICE_NOTIFICATION_ID, notification("Santral", NotificationManager.IMPORTANCE_LOW)
                .setContentTitle("Santral")
                .setContentText("Dahili " + ext + " için aramalar bekleniyor")
                .setOngoing(true)
                .build());
        // Only the first start creates the poller; later starts only update ext and the
        // notification, so repeated starts never add a second polling loop.
        if (poller == null) {
            poller = Executors.newSingleThreadScheduledExecutor();
            // With a fixed delay the next poll starts 2000 ms after the previous one ends, so
            // polls never overlap; with both 3 s timeouts a stalled server gives one poll per 2 to
            // 8 seconds.
            poller.scheduleWithFixedDelay(this::pollIncomingCall, 0L, 2000L, TimeUnit.MILLISECONDS);
        }
        // Android recreates a killed sticky service, and onStartCommand then reads ext from
        // preferences again, because the intent is never used.
        return START_STICKY;
    }

    private void pollIncomingCall() {
        // ext is read once, so the empty check and the URL use the same value even if
        // onStartCommand changes it meanwhile.
        String current = ext;
        if (current.isEmpty()) return;
        // Any failure, such as a timeout, an empty body or bad JSON, is swallowed and leaves the
        // alert as it was; the next poll simply tries again.
        try {
            URL url = new URL(MainActivity.BASE_SERVER + "/api/santral/gelen-cagri?ext=" + URLEncoder.encode(current, "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            // A non-200 answer also skips the round without touching the alert, so a call that is
            // ringing keeps ringing.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) { conn.disconnect(); return; }
            JSONObject json;
            try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
                // The \A delimiter makes next() return the whole body as one token; an empty body
                // throws here and is caught below.
                json = new JSONObject(in.useDelimiter("\\A").next());
            }
            conn.disconnect();
            // Missing fields count as not ringing and as an empty caller.
            boolean ringing = json.optBoolean("ringing", false);
            String from = json.optString("from", "");
            mainHandler.post(() -> {
                // For answers ringing, ringing, not ringing, ringing: the first starts the alert,
                // the second does nothing, the third stops it and clears the flag, the fourth
                // rings again. Silencing through stopRingingAlert leaves the flag set, so the same
                // call does not ring again.
                if (!ringing) {
                    alertedForCall = false;
                    stopRingingAlert(this);
                } else if (!alertedForCall) {
                    alertedForCall = true;
                    startRingingAlert(from);
                }
            });
        } catch (Exception ignore) {}
    }

    private void startRingingAlert(String from) {
        // The ringtone has its own catch, so a ringtone failure still lets the vibration (0 ms
        // wait, 800 ms on, 800 ms off, repeated from index 0 until cancelled) and the notification
        // follow.
        try {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            // Looping needs API 28; on older versions the ringtone plays once while the vibration
            // keeps repeating.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
            ringtone.play();
        } catch (Exception ignore) {}
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[] {0L, 800L, 800L}, 0);

        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 and later reject a PendingIntent without a mutability flag; request code 0
        // with UPDATE_CURRENT reuses one PendingIntent for every call.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(CALL_NOTIFICATION_ID,
                notification("Gelen arama", NotificationManager.IMPORTANCE_HIGH)
                        .setContentTitle("Gelen arama")
                        .setContentText(from)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pending)
                        .setFullScreenIntent(pending, true)
                        .setAutoCancel(true)
                        .build());
    }

    /**
     * The channel name is also its id. Creating an existing channel again does not change its
     * importance, so calling this for every notification keeps the first settings.
     */
    private NotificationCompat.Builder notification(String channel, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(channel, channel, importance));
        }
        return new NotificationCompat.Builder(this, channel).setSmallIcon(R.mipmap.ic_launcher);
    }

    // Stops the ringtone and the vibration and removes the call notification; harmless when
    // nothing rings.
    public static void stopRingingAlert(Context context) {
        // Setting the field to null after stopping makes a second call skip the stop, which keeps
        // repeated calls harmless.
        if (ringtone != null) ringtone.stop();
        ringtone = null;
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CALL_NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a poll in progress and stops further polls.
        if (poller != null) poller.shutdownNow();
        poller = null;
        // Silences a ringing call so the alert does not outlive the service.
        stopRingingAlert(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound.
        return null;
    }
}
