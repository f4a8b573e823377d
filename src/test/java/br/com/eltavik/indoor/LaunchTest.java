/*
 * Checks what MainActivity does on its first setup: the URL the player WebView loads, the
 * JavaScript bridges it carries, the KeepAliveService it starts, and how it fills in the server
 * setting. Each test writes some settings, or none, before setup and then reads the normal and the
 * device-protected "invista-config" stores.
 */
package br.com.eltavik.indoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsThePlayerWithItsBridgesAndStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // The address has no trailing slash, and the player URL is that address with /player
        // appended.
        app.getSharedPreferences("invista-config", Context.MODE_PRIVATE).edit()
                .putString("server", "http://127.0.0.1:18787").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView player = TestViews.find(activity, WebView.class);
        assertEquals("http://127.0.0.1:18787/player", shadowOf(player).getLastLoadedUrl());
        // Each of the six bridge names must be registered on the WebView, and the name is used as
        // the failure message.
        for (String bridge : new String[]{"InvistaCache", "InvistaUpdater", "InvistaDisplay",
                "InvistaNativeVideo", "InvistaSpeech", "InvistaLifecycle"})
            assertNotNull(bridge, shadowOf(player).getJavascriptInterface(bridge));
        // The activity asks for the service itself, so the request is read from the application
        // shadow's queue of started services.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void emptyServerIsReplacedByTheDefaultInBothStores() {
        Application app = RuntimeEnvironment.getApplication();
        // No server setting has been written, so the activity falls back to its default address,
        // loads it and saves it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://tv.player.example/player",
                shadowOf(TestViews.find(activity, WebView.class)).getLastLoadedUrl());
        // The default must be written to the credential-protected store and to the
        // device-protected store alike.
        for (Context store : new Context[]{app, app.createDeviceProtectedStorageContext()})
            assertEquals("https://tv.player.example", store.getSharedPreferences("invista-config",
                    Context.MODE_PRIVATE).getString("server", ""));
    }

    @Test
    public void settingsOfTheActivityScopedStoreMoveToBothStores() {
        Application app = RuntimeEnvironment.getApplication();
        // Values left in the store named MainActivity must be copied into both invista-config
        // stores during setup.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("server", "https://old.example").putString("orientation", "vertical").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        for (Context store : new Context[]{app, app.createDeviceProtectedStorageContext()}) {
            assertEquals("https://old.example", store.getSharedPreferences("invista-config",
                    Context.MODE_PRIVATE).getString("server", ""));
            assertEquals("vertical", store.getSharedPreferences("invista-config",
                    Context.MODE_PRIVATE).getString("orientation", ""));
        }
    }
}
