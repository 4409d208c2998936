/*
 * Starts MainActivity under Robolectric and checks that it loads the bundled start page and
 * registers both Cordova plug-ins under their service names. The two static helpers read Cordova's
 * non-public fields by reflection. The plug-in tests share them to reach the plug-in manager and
 * the message queue that carries results to the page.
 */
package com.zalrera.BizGrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zalrera.plugins.Linkedin.ZalreraLinkedinPlugin;
import com.zalrera.plugins.ocr.CustomCameraPlugin;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The activity's Cordova web view, which CordovaActivity keeps in a protected field. */
    public static CordovaWebView appView(CordovaActivity activity) throws Exception {
        // The field is declared on CordovaActivity, not on MainActivity, so the lookup names that
        // class. setAccessible lifts its protected access.
        java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    /** The web view's native-to-JS queue in its no-op mode, where plug-in results wait to be read. */
    public static NativeToJsMessageQueue messageQueue(CordovaActivity activity) throws Exception {
        java.lang.reflect.Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        // field.get needs the object from appView to be a CordovaWebViewImpl, the class that
        // declares the queue.
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field.get(appView(activity));
        // This runs before any plug-in posts a result, so results stay in the queue until a test
        // pops them.
        queue.setBridgeMode(0);
        return queue;
    }

    @Test
    public void startLoadsTheStartPageAndRegistersBothPlugins() throws Exception {
        // setup() runs create, start and resume, so the page load and plug-in registration have
        // already happened.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView webView = appView(activity);

        assertEquals("file:///android_asset/www/index.html", webView.getUrl());
        // Compares against the URL the Robolectric shadow saw loaded, not only the one Cordova
        // recorded.
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) webView.getView()).getLastLoadedUrl());
        PluginManager plugins = webView.getPluginManager();
        System.out.println("Start page: " + webView.getUrl());
        // These lines only print each registered service for the log. The checks are the
        // assertions below.
        for (PluginEntry entry : plugins.getPluginEntries()) {
            System.out.println("Plug-in " + entry.service + ": " + plugins.getPlugin(entry.service).getClass().getName());
        }
        // Each plug-in is fetched by service name and must be an instance of its own class.
        assertTrue(plugins.getPlugin("CustomCameraPlugin") instanceof CustomCameraPlugin);
        assertTrue(plugins.getPlugin("ZalreraLinkedinPlugin") instanceof ZalreraLinkedinPlugin);
    }
}
