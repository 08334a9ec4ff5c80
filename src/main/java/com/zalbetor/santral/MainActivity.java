/*
 * Hosts the phone web page in a Capacitor WebView pointed at BASE_SERVER and keeps it usable.
 * While the activity is visible, a repeating check every 3.8 s looks for a browser error page or
 * gateway-error text. When it finds one and a health request returns 200, it reloads the phone
 * page. Microphone and camera requests from the page are granted only when its origin matches the
 * server's scheme, host and port. The page calls back through the KapiNativeAndroid object, which
 * stores the extension, starts KapiCallWakeService, registers the device with the server, silences
 * ringing and routes call audio.
 */
package com.zalbetor.santral;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.CapConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Read from the JVM system property santral.server, with a default; every URL built here
     * appends a path beginning with a slash, so a trailing slash in the value would produce a
     * double slash.
     */
    public static final String BASE_SERVER = System.getProperty("santral.server", "https://santral.example");
    /**
     * Shared by onCreate and KapiJsBridge; the keys used are "ext", "name" and "registeredExt".
     */
    public static final String PREFS_NAME   = "kapi_santral_prefs";

    /**
     * Bound to the main looper, so errorGuardTick and the WebView calls it makes run on the UI
     * thread.
     */
    private final Handler recoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onResume and cleared in onPause; errorGuardTick reads it to end its own chain.
     */
    private boolean activityVisible = false;
    /**
     * Elapsed-realtime of the last accepted reload attempt, used to allow at most one attempt per
     * 3.5 s.
     */
    private long lastErrorReloadTs = 0L;

    /**
     * Reposts itself every 3800 ms; onResume removes any pending copy before posting, so only one
     * chain runs at a time.
     */
    private final Runnable errorGuardTick = new Runnable() {
        @Override
        public void run() {
            if (!activityVisible) return;
            recoverWebViewIfStuck();
            recoveryHandler.postDelayed(this, 3800L);
        }
    };

    // chrome-error sayfası ya da 502/503/504 benzeri hata içeriği görülürse
    // sunucu sağlığını kontrol edip telefon sayfasını yeniden yükler.
    private void recoverWebViewIfStuck() {
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();
        try {
            String current = webView.getUrl();
            if (current != null && current.startsWith("chrome-error://")) {
                triggerSafePhoneReload(webView);
                return;
            }
            // The script returns 'OK' when the page has defined __kapiNativeResume, and 'ERR_PAGE'
            // when the title plus the first 160 characters of body text match a gateway or error
            // word. Otherwise it returns 'WAIT'. The callback gets this as a JSON-quoted string,
            // which is why contains is used rather than equals.
            webView.evaluateJavascript(
                "(function(){ if (typeof window.__kapiNativeResume === 'function') { return 'OK'; } "
                + "var t = (document.title || '') + ' ' + (document.body ? (document.body.innerText || '').slice(0,160) : ''); "
                + "if (/502|503|504|Gateway|Time-out|Bad Gateway|Webpage not available|ERR_/i.test(t)) { return 'ERR_PAGE'; } "
                + "return 'WAIT'; })()",
                result -> {
                    // Only ERR_PAGE acts; OK and WAIT leave the page alone until the next tick.
                    if (result != null && result.contains("ERR_PAGE")) triggerSafePhoneReload(webView);
                }
            );
        } catch (Exception ignore) {}
    }

    private void triggerSafePhoneReload(WebView webView) {
        long now = SystemClock.elapsedRealtime();
        // Example: an attempt at 10000 ms blocks one at 12000 ms (2000 < 3500) but allows one at
        // 13800 ms. The timestamp is stored before the health check, so a failed check still
        // blocks retries for 3.5 s.
        if (now - lastErrorReloadTs < 3500L) return;
        lastErrorReloadTs = now;

        // The health request runs on its own thread because Android forbids network calls on the
        // main thread.
        new Thread(() -> {
            try {
                URL url = new URL(BASE_SERVER + "/api/santral/saglik");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                int code = conn.getResponseCode();
                conn.disconnect();
                // Only an exact 200 reloads; any other status, timeout or exception leaves the
                // page for the next tick to retry.
                if (code == HttpURLConnection.HTTP_OK) {
                    runOnUiThread(() -> {
                        try {
                            // The r timestamp gives each reload a distinct URL, while native=1
                            // matches the start URL.
                            webView.loadUrl(BASE_SERVER + "/telefon?native=1&r=" + System.currentTimeMillis());
                        } catch (Exception ignore) {}
                    });
                }
            } catch (Exception ignore) {}
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bridge opens the phone page on BASE_SERVER, so the santral.server setting moves it too.
        config = new CapConfig.Builder(this).setServerUrl(BASE_SERVER + "/telefon?native=1").create();
        // The bridge and its WebView exist only after super.onCreate, so all WebView setup follows
        // it.
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        requestRequiredPermissions();

        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            webView.setBackgroundColor(Color.BLACK);
            // Lets the page start audio from script without a user tap.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            // Exposes KapiJsBridge to page script as window.KapiNativeAndroid; only its
            // @JavascriptInterface methods are callable.
            webView.addJavascriptInterface(new KapiJsBridge(this), "KapiNativeAndroid");
            // Subclassing BridgeWebChromeClient keeps Capacitor's handling and replaces only the
            // permission callback.
            webView.setWebChromeClient(new BridgeWebChromeClient(this.bridge) {
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    MainActivity.this.runOnUiThread(() -> {
                        try {
                            List<String> allowed = new ArrayList<>();
                            // Requests from any other origin leave the list empty and are denied.
                            if (isServerOrigin(request.getOrigin())) {
                                for (String res : request.getResources()) {
                                    // Only capture resources pass; a server request for audio plus
                                    // another resource is granted audio alone.
                                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)
                                            || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                                        allowed.add(res);
                                    }
                                }
                            }
                            if (allowed.isEmpty()) {
                                request.deny();
                            } else {
                                request.grant(allowed.toArray(new String[0]));
                            }
                        } catch (Exception ignore) {}
                    });
                }
            });
        }

        // Kayıtlı dahili numara varsa servisi başlat
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // "ext" is written by setExtension; the empty default means no extension has been saved
        // yet.
        String savedExt = prefs.getString("ext", "");
        if (savedExt != null && !savedExt.isEmpty()) {
            startWakeService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activityVisible = true;
        // Opening the app silences any ringing alert the service started.
        KapiCallWakeService.stopRingingAlert(this);
        recoveryHandler.removeCallbacks(errorGuardTick);
        // First check after 1.2 s, then every 3.8 s through the tick's own reposting.
        recoveryHandler.postDelayed(errorGuardTick, 1200L);

        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            // After 180 ms, sends the page a down/up touch pair at (2,2), 12 ms apart, then checks
            // for an error page and calls the page's resume hook if it is defined.
            webView.postDelayed(() -> {
                try {
                    long now = SystemClock.uptimeMillis();
                    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2f, 2f, 0);
                    MotionEvent up   = MotionEvent.obtain(now, now + 12, MotionEvent.ACTION_UP, 2f, 2f, 0);
                    webView.dispatchTouchEvent(down);
                    webView.dispatchTouchEvent(up);
                    // Obtained events come from a pool and are returned to it once dispatched.
                    down.recycle();
                    up.recycle();
                    recoverWebViewIfStuck();
                    webView.evaluateJavascript(
                        "window.__kapiNativeResume && window.__kapiNativeResume();", null);
                } catch (Exception ignore) {}
            }, 180L);
        }
    }

    @Override
    public void onPause() {
        // Visibility is cleared and the tick removed before super.onPause, so no further checks
        // are scheduled.
        activityVisible = false;
        recoveryHandler.removeCallbacks(errorGuardTick);
        super.onPause();
    }

    /**
     * Requests, under request code 101, only those of microphone, camera and (Android 13+)
     * notification permissions not yet granted; nothing is requested when all are held.
     */
    private void requestRequiredPermissions() {
        List<String> needed = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.RECORD_AUDIO);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!needed.isEmpty())
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), 101);
    }

    private static boolean isServerOrigin(Uri origin) {
        if (origin == null) return false;
        Uri base = Uri.parse(BASE_SERVER);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(origin.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(origin.getHost())
                && effectivePort(base) == effectivePort(origin);
    }

    private static int effectivePort(Uri uri) {
        int port = uri.getPort();
        // -1 means no explicit port; any scheme other than https falls back to 80.
        if (port != -1) return port;
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    public void startWakeService() {
        try {
            Intent serviceIntent = new Intent(this, KapiCallWakeService.class);
            // From Android 8 a service started from the app must use startForegroundService, and
            // the platform then expects the service to call startForeground promptly; any failure
            // is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Blocking POST, so callers run it off the main thread. The token joins ANDROID_ID and the
     * extension, e.g. id "abc" with ext "101" gives "android-abc-101". Any exception returns
     * false.
     */
    public static boolean registerDeviceOnServer(Context context, String ext) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Falls back to a fixed id so the token is still built when ANDROID_ID is unavailable.
            if (androidId == null) androidId = "dev";
            String token = "android-" + androidId + "-" + ext;
            JSONObject body = new JSONObject();
            body.put("ext",         ext);
            body.put("platform",    "ANDROID_APP");
            body.put("token",       token);
            body.put("bundle_id",   "com.zalbetor.santral");
            body.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
            URL url = new URL(BASE_SERVER + "/api/santral/mobil-cihaz-kayit");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }
            // Reading the response code sends the request and waits for a reply; only 2xx counts.
            int code = conn.getResponseCode();
            conn.disconnect();
            // Integer division groups statuses: 204/100 = 2 succeeds, 301/100 = 3 fails.
            return code / 100 == 2;
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * Non-static, so it can reach MainActivity.this for startWakeService and runOnUiThread.
     */
    public class KapiJsBridge {
        private final Context ctx;
        KapiJsBridge(Context context) { this.ctx = context; }

        @JavascriptInterface
        public void setExtension(String ext, String name) {
            // Blank or null input changes nothing, not even the saved values.
            if (ext == null || ext.trim().isEmpty()) return;
            String cleanExt  = ext.trim();
            String cleanName = name != null ? name.trim() : "";
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Read before the edit below overwrites it, so it holds the previous extension.
            String oldExt = prefs.getString("registeredExt", "");
            // registeredExt is written before registration completes and removed if the server
            // refuses, so a later call with the same extension sees a difference and registers
            // again.
            prefs.edit().putString("ext", cleanExt).putString("name", cleanName).putString("registeredExt", cleanExt).apply();

            // The service is restarted on every call. The server registration runs on its own
            // thread, and only when the extension differs from the last one not refused.
            MainActivity.this.startWakeService();

            if (!cleanExt.equals(oldExt)) {
                new Thread(() -> {
                    // Example: "101" registers fine, and a later "101" skips registration. If the
                    // first registration failed, the key is gone, oldExt reads "", and the next
                    // "101" is retried.
                    if (!registerDeviceOnServer(ctx, cleanExt)) prefs.edit().remove("registeredExt").apply();
                }).start();
            }
        }

        @JavascriptInterface
        public void stopNativeRing() {
            // JavaScript interface methods arrive on a WebView background thread, so the alert is
            // stopped on the UI thread.
            MainActivity.this.runOnUiThread(() -> KapiCallWakeService.stopRingingAlert(ctx));
        }

        @JavascriptInterface
        public void setCallAudioMode(boolean active, boolean speaker) {
            MainActivity.this.runOnUiThread(() -> {
                try {
                    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                    if (am == null) return;
                    if (active) {
                        KapiCallWakeService.stopRingingAlert(ctx);
                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        // The communication-device API exists from Android 12 (S); earlier
                        // versions rely only on mode and the speakerphone flag.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            int targetType = speaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                            AudioDeviceInfo selected = null;
                            // With speaker off, the first Bluetooth SCO, BLE or wired headset
                            // found wins and ends the loop; otherwise the last device of the
                            // target type is kept. Example: earpiece listed before Bluetooth SCO
                            // gives SCO.
                            for (AudioDeviceInfo dev : am.getAvailableCommunicationDevices()) {
                                if (!speaker && (dev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                        || dev.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                                        || dev.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                        || dev.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES)) { selected = dev; break; }
                                if (dev.getType() == targetType) selected = dev;
                            }
                            if (selected != null) am.setCommunicationDevice(selected);
                        }
                        // Applied on every version, after any device selection.
                        am.setSpeakerphoneOn(speaker);
                    } else {
                        // Call end undoes the routing in reverse: clears the chosen device, turns
                        // speaker off, and restores normal mode.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice();
                        am.setSpeakerphoneOn(false);
                        am.setMode(AudioManager.MODE_NORMAL);
                    }
                } catch (Exception ignore) {}
            });
        }
    }
}
