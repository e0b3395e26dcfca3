/*
 * The constructor registers a WebView package and then launches MainActivity through create to
 * resume, exposing the controller, the bridge and its WebView to tests. call wraps a plug-in call
 * in Capacitor's message JSON, posts it to the registered JavaScript interface and hands over to
 * reply. reply waits first for the plug-in thread and then for the main looper. Only after that
 * does it read the last evaluated script. It then overwrites that script, so each reply returns
 * only what arrived since the previous one.
 */
package ru.cydaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of Capacitor's bridge in tests: MainActivity launched as Android launches it,
 * calls posted to the {@code androidBridge} interface as the page posts them, and Capacitor's
 * replies read from the JavaScript that it evaluates in the WebView.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final Bridge bridge;
    final WebView webView;
    /**
     * Pre-incremented in call, so each Page numbers its calls 1, 2, 3 and so on; tests check
     * replies against these ids.
     */
    private int callbackId = 0;

    Page() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0.0.0";
        // Has to be registered before the activity starts, so that the bridge finds a WebView
        // package on launch.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup runs the activity through create, start and resume, so it is in the foreground
        // when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        webView = bridge.getWebView();
    }

    /** Calls a plug-in method as the page does and returns Capacitor's reply ("" if none). */
    String call(String pluginId, String methodName, String options) throws InterruptedException {
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The options string is inserted as it stands, so it must already be a JSON value.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\""
            + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return reply();
    }

    /** Waits for Capacitor's plug-in thread and the main thread, then takes what reached the page. */
    String reply() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued on the bridge's thread behind the work the call started, so it
        // runs only after that work; the 5 s wait's outcome is not checked.
        bridge.execute(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        // Replies are evaluated into the WebView from main-looper tasks, so those are run before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Overwrites the recorded script, so a later reply with nothing new comes back empty.
        webView.evaluateJavascript("", null);
        return script == null ? "" : script;
    }
}
