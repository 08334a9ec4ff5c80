/*
 * Keeps one KapiCallWakeService controller for the whole run. The first started-service intent
 * creates it, and every intent, the first included, is delivered as onStartCommand. The main
 * looper is idled in 100 ms steps with real sleeps between, so the poller thread's posts get run.
 */
package com.zalbetor.santral;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

// The Android host's part for a run (Robolectric stands in for the device): it starts MainActivity,
// runs the services it asks for and keeps the main looper going for -Dsantral.seconds (default 30).
// -Dsantral.ext makes the page's setExtension call, which Robolectric's WebView can't run. The name
// keeps it out of `mvn test`.
@RunWith(RobolectricTestRunner.class)
public class SantralHost {
    @Test
    public void run() throws Exception {
        MainActivityTest.setWebViewPackage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("JS interface KapiNativeAndroid: " + shadowOf(webView).getJavascriptInterface("KapiNativeAndroid"));
        String ext = System.getProperty("santral.ext");
        // The name is passed empty.
        if (ext != null) ((MainActivity.KapiJsBridge) shadowOf(webView).getJavascriptInterface("KapiNativeAndroid")).setExtension(ext, "");
        ServiceController<KapiCallWakeService> service = null;
        // Long.getLong gives 30 when the property is unset or not a number.
        for (long end = System.currentTimeMillis() + Long.getLong("santral.seconds", 30) * 1000; System.currentTimeMillis() < end; ) {
            // Every pending start intent is handled each round, so none waits for the next 100 ms
            // step.
            for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                System.out.println("service started: " + started.getComponent().getClassName());
                // A running service takes each further start as onStartCommand, as on Android.
                if (service == null) service = Robolectric.buildService(KapiCallWakeService.class, started).create();
                service.withIntent(started).startCommand(0, 1);
            }
            // Idling 100 ms of fake time and then sleeping 100 ms of real time keeps the
            // activity's timers and the poller's real-time requests roughly in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
