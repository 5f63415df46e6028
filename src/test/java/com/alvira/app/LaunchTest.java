/*
 * Holds the launch helpers that the other test classes share: starting MainActivity with a WebView
 * package present, reaching its WebView, and calling the page-facing native object by reflection.
 * It also checks what a fresh launch does: the start URL, the bar colours, removing leftover
 * export files, and handing back presses to the page.
 */
package com.alvira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Starts MainActivity as the host does, on a device that has a WebView package installed. */
    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        // Robolectric reports no WebView package unless one is set; setup() then takes the
        // activity through create, start and resume.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Calls a method of the AlviRaNative object that MainActivity registers, as page script does. */
    static Object page(MainActivity activity, String method, Object... args) throws Exception {
        // Looks up the object by the name it was registered under and invokes the first declared
        // method whose name matches. Overloads are not told apart, and args must fit that method's
        // parameter types. An exception thrown inside the method arrives wrapped in
        // InvocationTargetException.
        Object alviRaNative = shadowOf(webView(activity)).getJavascriptInterface("AlviRaNative");
        for (Method candidate : alviRaNative.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                return candidate.invoke(alviRaNative, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void launch() throws Exception {
        // The file and the folder are made before launch, so the test shows that start-up deletes
        // files in exports but keeps folders.
        File exports = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exports");
        assertTrue(new File(exports, "folder").mkdirs());
        File leftOver = new File(exports, "old.csv");
        assertTrue(leftOver.createNewFile());

        MainActivity activity = start();

        WebView webView = webView(activity);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertEquals(true, page(activity, "hasNativeGoogleAuth"));
        assertEquals(0xFF090A0D, activity.getWindow().getStatusBarColor());
        assertEquals(0xFF090A0D, activity.getWindow().getNavigationBarColor());
        assertFalse(leftOver.exists());
        assertTrue(new File(exports, "folder").isDirectory());
    }

    @Test
    public void backAsksThePageAndExitsOnlyWhenItSaysSo() {
        // Each answer is a raw evaluateJavascript result: a JSON string, null, or true. Of these,
        // only the literal true keeps the activity from finishing.
        for (String answer : new String[] {"\"exit\"", null, "true"}) {
            MainActivity activity = start();
            activity.getOnBackPressedDispatcher().onBackPressed();
            ShadowWebView page = shadowOf(webView(activity));
            assertTrue(page.getLastEvaluatedJavascript().contains("window.__alviRaHandleBack"));
            @SuppressWarnings("unchecked")
            ValueCallback<String> callback = (ValueCallback<String>) page.getLastEvaluatedJavascriptCallback();
            callback.onReceiveValue(answer);
            // The answer doubles as the failure message.
            assertEquals(answer, !"true".equals(answer), activity.isFinishing());
        }
    }
}
