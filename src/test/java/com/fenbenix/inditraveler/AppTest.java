/*
 * Robolectric tests of MainActivity and its Keystore plugin. start drives the activity through its
 * lifecycle, and appView reads CordovaActivity's private appView field by reflection.
 * lastLoadedUrl runs pending main-looper tasks, then asks the shadow WebView what it last loaded.
 * Results stands in for the JavaScript side: it queues each plugin result so that a test can wait
 * for answers sent from other threads.
 */
package com.fenbenix.inditraveler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Collects what a plugin sends back, as JavaScript's callbacks would get it. */
    static class Results extends CallbackContext {
        /**
         * The queue is unbounded and thread-safe, so plugin threads can add to it while the test
         * thread waits in next.
         */
        final LinkedBlockingQueue<PluginResult> queue = new LinkedBlockingQueue<>();

        Results() {
            // No web view is passed, so sendPluginResult below is overridden to keep results from
            // being handed to one.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            queue.add(result);
        }

        /**
         * Waits up to 20 seconds for the next result; poll gives null on timeout, which fails the
         * test instead of leaving it hanging.
         */
        PluginResult next() throws InterruptedException {
            PluginResult result = queue.poll(20, TimeUnit.SECONDS);
            assertNotNull("no result in time", result);
            return result;
        }
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static CordovaWebView appView(MainActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    static String lastLoadedUrl(MainActivity activity) throws Exception {
        // A load posted to the main looper has not run until the looper is idled, so without this
        // the URL read could be stale or null.
        ShadowLooper.idleMainLooper();
        return shadowOf((WebView) appView(activity).getView()).getLastLoadedUrl();
    }

    @Test
    public void startsOnTheLoaderInPortraitOnAPhone() throws Exception {
        MainActivity activity = start();
        assertEquals("file:///android_asset/www/loader.html", lastLoadedUrl(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletIsLockedToLandscape() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, start().getRequestedOrientation());
    }

    @Test
    public void keystoreAnswersItsValuesAndRefusesUnknownActions() throws Exception {
        // The plugin is fetched by its service name from the running app's plugin manager.
        Keystore keystore = (Keystore) appView(start()).getPluginManager().getPlugin("Keystore");
        Results results = new Results();
        keystore.execute("get", new JSONArray("[\"indimobile\"]"), results);
        PluginResult held = results.next();
        assertEquals(PluginResult.Status.OK.ordinal(), held.getStatus());
        assertEquals("", held.getStrMessage());

        keystore.execute("get", new JSONArray("[\"unknown\"]"), results);
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, results.next().getMessageType());

        // execute returns false for an action the plugin does not handle, which Cordova treats as
        // an invalid action.
        assertFalse(keystore.execute("set", new JSONArray("[\"indimobile\"]"), results));
    }
}
