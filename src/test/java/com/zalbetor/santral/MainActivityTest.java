/*
 * Robolectric tests of MainActivity and its wake service against a local SantralServer on the port
 * of BASE_SERVER. Each test builds the activity with start(), which also fetches the WebView and
 * the KapiNativeAndroid bridge. advance moves the main looper's fake clock and reports the last
 * evaluated script. waitFor spends real time so the app's background threads can reach the server
 * and post their results back. Shared preferences and the server's counters, registrations and
 * calls carry the state between the app and the assertions.
 */
package com.zalbetor.santral;

import static android.media.AudioDeviceInfo.*;
import static android.webkit.PermissionRequest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import stubs.SantralServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * URI.getPort gives -1 when BASE_SERVER names no port, so these tests need an explicit port
     * there.
     */
    private static final int PORT = URI.create(MainActivity.BASE_SERVER).getPort();

    private SantralServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private MainActivity.KapiJsBridge js;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server that tearDown stops, so a test that replaces it must store
        // the new one in server.
        server = new SantralServer(PORT);
        setWebViewPackage();
    }

    // Capacitor's Bridge checks the WebView version, which Robolectric leaves unset.
    static void setWebViewPackage() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() {
        // setup() runs the activity through create, start and resume, so resume-driven timers are
        // already scheduled when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        // Tests call the bridge directly, as the page's JavaScript would.
        js = (MainActivity.KapiJsBridge) shadowOf(webView).getJavascriptInterface("KapiNativeAndroid");
    }

    private String url() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private String startedService() {
        // Removes the oldest started-service intent, so each call consumes one start; with none
        // left, getComponent fails on null.
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    private String advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The fake clock moves only when idled, so the activity's timed callbacks run exactly
        // here.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    // Lets the app's background threads run, running what they post to the main thread.
    private static void waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        // Sleeps in 20 ms steps and idles the main looper after each, until done holds or ms runs
        // out; with done always false it waits the full time, which shows that something does not
        // happen.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startOpensPhonePageAndStartsWakeServiceOnlyWithSavedExtension() {
        start();
        assertEquals(MainActivity.BASE_SERVER + "/telefon?native=1", url());
        assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertNotNull(js);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));
        // No extension is saved yet, so no wake service start is expected.
        assertNull(shadowOf(app).getNextStartedService());

        // commit() writes synchronously, so the second activity reads 1001 and starts the service.
        prefs.edit().putString("ext", "1001").commit();
        start();
        assertEquals(KapiCallWakeService.class.getName(), startedService());
    }

    private String ask(String origin, String... resources) {
        // A one-element array lets the anonymous request store its answer. A deny reads as an
        // empty string, and if the client neither grants nor denies, the join fails on null.
        String[][] answer = {null};
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { answer[0] = granted; }
            @Override public void deny() { answer[0] = new String[0]; }
        });
        return String.join(",", answer[0]);
    }

    @Test
    public void pageGetsOnlyCaptureAndOnlyOnServerOrigin() {
        start();
        // MIDI is dropped and only the two capture resources are granted, in the order they were
        // asked.
        assertEquals(RESOURCE_AUDIO_CAPTURE + "," + RESOURCE_VIDEO_CAPTURE, ask(MainActivity.BASE_SERVER + "/telefon", RESOURCE_AUDIO_CAPTURE, RESOURCE_MIDI_SYSEX, RESOURCE_VIDEO_CAPTURE));
        // Another host on the same port and the same host on another port are both refused, so the
        // origin check covers host and port.
        assertEquals("", ask("http://other.example:" + PORT, RESOURCE_AUDIO_CAPTURE));
        assertEquals("", ask("http://127.0.0.1:" + (PORT + 1), RESOURCE_AUDIO_CAPTURE));
        // The right origin asking only for MIDI gets nothing.
        assertEquals("", ask(MainActivity.BASE_SERVER, RESOURCE_MIDI_SYSEX));
    }

    @Test
    public void resumeRunsHookThenGuardTicksUntilPause() {
        start();
        // Setup moves the clock a few ms past onResume, so each time is checked in a 100 ms window.
        webView.evaluateJavascript("mark", null);
        // Evaluating a marker first shows whether the activity evaluated anything in the window:
        // getting "mark" back means nothing ran.
        assertEquals("mark", advance(100));
        assertEquals("window.__kapiNativeResume && window.__kapiNativeResume();", advance(100));
        webView.evaluateJavascript("mark", null);
        // Traced from resume: the hook runs between 100 and 200 ms. The guard script, which
        // contains ERR_PAGE, runs between 1100 and 1300 ms and again between 4900 and 5100 ms.
        assertEquals("mark", advance(900));
        assertTrue(advance(200).contains("ERR_PAGE"));
        webView.evaluateJavascript("mark", null);
        assertEquals("mark", advance(3600));
        assertTrue(advance(200).contains("ERR_PAGE"));
        // After pause, 20 s of fake time evaluate nothing, so pausing stops the guard.
        controller.pause();
        advance(100);
        webView.evaluateJavascript("mark", null);
        assertEquals("mark", advance(20000));
    }

    @Test
    public void errorPageReloadsAfterHealthCheckAtMostOncePerThrottle() throws Exception {
        start();
        // Chromium's error page URL, which the guard's health check and reload react to.
        String errorPage = "chrome-error://chromewebdata/";
        webView.loadUrl(errorPage);
        // 5 s of fake time lets the guard tick. The reload only shows after real waiting, so the
        // health check runs off the main thread.
        advance(5000);
        waitFor(3000, () -> !url().equals(errorPage));
        // The reload keeps native=1 and adds an r parameter.
        assertTrue(url().startsWith(MainActivity.BASE_SERVER + "/telefon?native=1&r="));
        assertEquals(1, server.healthChecks.get());

        // A second error page right after, even across pause and resume, brings no second health
        // check within the throttle.
        webView.loadUrl(errorPage);
        controller.pause().resume();
        advance(200);
        waitFor(500, () -> false);
        assertEquals(1, server.healthChecks.get());

        // With the server down the health check fails and the page stays on the error page.
        server.stop();
        advance(5000);
        waitFor(1000, () -> false);
        assertEquals(errorPage, url());
    }

    @Test
    public void setExtensionSavesTrimmedValuesAndRegistersOnlyNewExtension() throws Exception {
        start();
        // Both values are trimmed before they are saved.
        js.setExtension(" 1001 ", " Ali ");
        assertEquals("1001", prefs.getString("ext", ""));
        assertEquals("Ali", prefs.getString("name", ""));
        assertEquals(KapiCallWakeService.class.getName(), startedService());
        // Registration is posted from a background thread, so the test waits in real time.
        waitFor(3000, () -> !server.registrations.isEmpty());
        JSONObject body = new JSONObject(server.registrations.get(0));
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals("ANDROID_APP", body.getString("platform"));
        // The token is "android-", then ANDROID_ID or "dev" when there is none, then "-" and the
        // extension, e.g. android-dev-1001.
        assertEquals("android-" + (androidId == null ? "dev" : androidId) + "-1001", body.getString("token"));

        // The same extension again still starts the service, which startedService consumes, but
        // sends no second registration.
        js.setExtension("1001", "Ali");
        startedService();
        // A blank extension is ignored entirely: the name stays Ali and no service is started.
        js.setExtension("  ", "Veli");
        waitFor(500, () -> false);
        assertEquals(1, server.registrations.size());
        assertEquals("Ali", prefs.getString("name", ""));
        assertNull(shadowOf(app).getNextStartedService());

        // A registration for 1002 that fails while the server is down is not taken as done, so
        // sending 1002 again to the new server registers it.
        server.stop();
        js.setExtension("1002", "");
        waitFor(500, () -> false);
        server = new SantralServer(PORT);
        js.setExtension("1002", "");
        waitFor(3000, () -> !server.registrations.isEmpty());
        assertEquals(1, server.registrations.size());
    }

    @Test
    public void callAudioModeRoutesToSpeakerOrHeadsetAndBack() {
        start();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices = new AudioDeviceInfo[3];
        int[] types = {TYPE_BUILTIN_EARPIECE, TYPE_WIRED_HEADSET, TYPE_BUILTIN_SPEAKER};
        for (int i = 0; i < 3; i++) devices[i] = AudioDeviceInfoBuilder.newBuilder().setType(types[i]).build();
        shadowOf(am).setAvailableCommunicationDevices(List.of(devices));

        // Speaker on selects the built-in speaker among the communication devices.
        js.setCallAudioMode(true, true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        assertEquals(devices[2], am.getCommunicationDevice());
        // Speaker off prefers the wired headset over the earpiece.
        js.setCallAudioMode(true, false);
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(devices[1], am.getCommunicationDevice());
        // Ending call mode restores MODE_NORMAL and clears the communication device.
        js.setCallAudioMode(false, false);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        assertNull(am.getCommunicationDevice());
    }

    @Test
    public void wakeServiceRingsOncePerCallUntilStopped() throws Exception {
        prefs.edit().putString("ext", "1001").commit();
        start();
        // The activity started the service because an extension was saved. The test builds the
        // service from that intent and runs onStartCommand once, which starts the real poller
        // thread.
        KapiCallWakeService service = Robolectric.buildService(KapiCallWakeService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertTrue(shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString().contains("1001"));
        ShadowNotificationManager shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Only the foreground notification remains, so a size of 2 later means the call
        // notification is shown.
        KapiCallWakeService.stopRingingAlert(app);
        assertEquals(1, shown.size());

        server.calls.put("1001", "2001");
        // Polls come every 2 s plus the request time, so up to 5 s is allowed.
        waitFor(5000, () -> shown.size() > 1);
        assertEquals(2, shown.size());
        assertTrue(shadowOf(vibrator).isVibrating());
        // Silencing from the page removes the call notification and stops the vibration.
        js.stopNativeRing();
        assertEquals(1, shown.size());
        assertFalse(shadowOf(vibrator).isVibrating());
        // The call still rings on the server, but the service's flag stays set, so two more
        // seconds of polling do not ring again.
        waitFor(2500, () -> false);
        assertEquals(1, shown.size());

        // Ending the call for at least one poll clears the flag, so the next call from 2002 rings
        // again.
        server.calls.remove("1001");
        waitFor(2500, () -> false);
        server.calls.put("1001", "2002");
        waitFor(5000, () -> shown.size() > 1);
        assertEquals(2, shown.size());
        // Shuts the poller thread down so it does not keep polling after the test.
        service.onDestroy();
    }
}
