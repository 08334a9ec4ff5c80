package com.zalbetor.santral;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startOpensPhonePage() {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.google.android.webview";
        pkg.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(pkg);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        assertEquals(MainActivity.BASE_SERVER + "/telefon?native=1", shadowOf(webView).getLastLoadedUrl());
    }
}
