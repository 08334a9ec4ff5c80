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
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// Kayıtlı dahili numara için santral sunucusunu yoklar; gelen aramada zil, titreşim ve bildirim başlatır.
public class KapiCallWakeService extends Service {
    private static final String SERVICE_CHANNEL = "kapi_santral_service";
    private static final String CALL_CHANNEL    = "kapi_santral_call";
    private static final int SERVICE_NOTIFICATION_ID = 1;
    private static final int CALL_NOTIFICATION_ID    = 2;
    private static final long POLL_INTERVAL_MS = 3000L;
    private static final long[] VIBRATION_PATTERN = {0L, 800L, 800L};

    private static Ringtone ringtone;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScheduledExecutorService poller;
    private volatile String ext = "";
    // Set once a call has rung; cleared only when the server says no call is ringing.
    private boolean alertedForCall = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // setExtension starts the service again with a new extension, so it is read on every start.
        ext = getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getString("ext", "");
        createChannel(SERVICE_CHANNEL, "Santral servisi", NotificationManager.IMPORTANCE_LOW);
        Notification notification = new NotificationCompat.Builder(this, SERVICE_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Santral")
                .setContentText("Dahili " + ext + " için gelen aramalar bekleniyor")
                .setOngoing(true)
                .build();
        startForeground(SERVICE_NOTIFICATION_ID, notification);
        if (poller == null) {
            poller = Executors.newSingleThreadScheduledExecutor();
            poller.scheduleWithFixedDelay(this::pollIncomingCall, 0L, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        return START_STICKY;
    }

    // Runs on the poller thread. A failed request or a status other than 200 changes nothing.
    private void pollIncomingCall() {
        String current = ext;
        if (current == null || current.isEmpty()) return;
        try {
            URL url = new URL(MainActivity.BASE_SERVER + "/api/santral/gelen-cagri?ext="
                    + URLEncoder.encode(current, "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            conn.disconnect();
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            boolean ringing = json.optBoolean("ringing", false);
            String from = json.optString("from", "");
            mainHandler.post(() -> onCallState(ringing, from));
        } catch (Exception ignore) {}
    }

    private void onCallState(boolean ringing, String from) {
        if (!ringing) {
            alertedForCall = false;
            stopRingingAlert(this);
        } else if (!alertedForCall) {
            alertedForCall = true;
            startRingingAlert(from);
        }
    }

    private void startRingingAlert(String from) {
        try {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                if (Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
                ringtone.play();
            }
        } catch (Exception ignore) {}

        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, 0));
            } else {
                vibrator.vibrate(VIBRATION_PATTERN, 0);
            }
        }

        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        createChannel(CALL_CHANNEL, "Gelen aramalar", NotificationManager.IMPORTANCE_HIGH);
        Notification notification = new NotificationCompat.Builder(this, CALL_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Gelen arama")
                .setContentText(from)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending)
                .setFullScreenIntent(pending, true)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(CALL_NOTIFICATION_ID, notification);
    }

    private void createChannel(String id, String name, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.createNotificationChannel(new NotificationChannel(id, name, importance));
    }

    // Stops the ringtone and the vibration and removes the call notification; harmless when
    // nothing rings.
    public static void stopRingingAlert(Context context) {
        if (ringtone != null) {
            try { ringtone.stop(); } catch (Exception ignore) {}
            ringtone = null;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.cancel();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(CALL_NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        if (poller != null) poller.shutdownNow();
        poller = null;
        stopRingingAlert(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
