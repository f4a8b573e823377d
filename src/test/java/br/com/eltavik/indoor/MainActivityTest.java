/*
 * Drives MainActivity through Robolectric's ActivityController. The tests cover the setup screen
 * and its address rules, PIN-guarded entry, the maintenance window and its alarm, the heartbeat
 * watchdog, recovery after errors and a renderer crash, rotation of the stage, the display bridge
 * and the device-admin request. configure writes SERVER to the normal store before each test, and
 * launch builds and sets up the activity. press and idle advance the paused main looper's clock so
 * delayed tasks run when they are due. A test tells what is on screen by looking up the current
 * WebView: it is null while setup shows, and a new instance after each reload.
 */
package br.com.eltavik.indoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.webkit.WebView;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The LAN test derives the default address by replacing signage with tv.player, so changing
     * this value changes that expectation.
     */
    private static final String SERVER = "https://signage.example";
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void configure() {
        app = RuntimeEnvironment.getApplication();
        store(app).edit().putString("server", SERVER).commit();
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("invista-config", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the controller so a test can later pause, stop, start, destroy or hand new intents to
     * the same activity.
     */
    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private WebView player() {
        return TestViews.find(activity, WebView.class);
    }

    /**
     * Moves the paused looper's clock forward by duration and runs every task due by then;
     * Duration.ZERO runs only what is already due.
     */
    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * The key event goes straight to onKeyDown, and the zero-length idle lets posted work, such as
     * a dialog or a view swap, run before the test looks.
     */
    private void press(int key) {
        activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        idle(Duration.ZERO);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void connectSavesAnHttpsAddressInBothStoresAndShowsThePlayer() {
        launch(null);
        // With no PIN stored, Menu opens setup at once, which takes the player WebView off the
        // screen.
        press(KeyEvent.KEYCODE_MENU);
        assertNull(player());
        TestViews.find(activity, EditText.class).setText("https://new.example/");
        TestViews.withText(activity, "Conectar").performClick();
        for (Context context : new Context[]{app, app.createDeviceProtectedStorageContext()}) {
            assertEquals("https://new.example", store(context).getString("server", ""));
            // Connecting clears maintenance, which Menu turned on, in both stores.
            assertFalse(store(context).getBoolean("maintenance", true));
        }
        assertEquals("https://new.example/player", shadowOf(player()).getLastLoadedUrl());
    }

    @Test
    public void connectAcceptsHttpOnlyOnTheLanTestAddressAndPort() {
        launch(null);
        press(KeyEvent.KEYCODE_MENU);
        EditText address = TestViews.find(activity, EditText.class);
        for (String refused : new String[]{"http://192.168.1.20:8080", "http://10.0.0.2:8787", "http://192.168.1.255:8787"}) {
            address.setText(refused);
            TestViews.withText(activity, "Conectar").performClick();
            assertEquals(refused, "Informe HTTPS ou o endereco local de teste", address.getError());
            assertNull(player());
        }
        address.setText("http://192.168.1.20:8787");
        TestViews.withText(activity, "Conectar").performClick();
        // Only that host with that port is accepted over plain http.
        assertEquals("http://192.168.1.20:8787/player", shadowOf(player()).getLastLoadedUrl());
        // The LAN test address is legacy once the app starts again.
        controller.destroy();
        // After a fresh launch the saved LAN address gives way to the default address, the same
        // one LaunchTest expects.
        launch(null);
        assertEquals(SERVER.replace("signage", "tv.player") + "/player", shadowOf(player()).getLastLoadedUrl());
    }

    @Test
    public void fiveBackPressesAskForThePinAndOnlyTheRightOneOpensSetup() throws Exception {
        // With a PIN hash stored, back presses ask for a PIN instead of opening setup; of the two
        // PINs tried, the test expects only the second to match.
        store(app).edit().putString("pinHash",
                "03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4").commit();
        launch(null);
        for (String pin : new String[]{"9999", "1234"}) {
            // Four presses show no dialog and the fifth does, so the count must be exactly five.
            for (int i = 0; i < 4; i++) press(KeyEvent.KEYCODE_BACK);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            press(KeyEvent.KEYCODE_BACK);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            TestViews.find(dialog.getWindow().getDecorView(), EditText.class).setText(pin);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(Duration.ZERO);
            // Clears the recorded dialog, so the next round's check that four presses show nothing
            // is not fooled by this round's dialog.
            ShadowAlertDialog.reset();
            // The first PIN, 9999, leaves the player in place, and the second opens setup, which
            // removes the WebView.
            assertEquals(pin, "9999".equals(pin), player() != null);
        }
        assertTrue(store(app).getBoolean("maintenance", false));
        // Setup entered through the PIN gets a limit of 30 × 60 × 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, store(app).getLong("maintenanceLimit", 0));
    }

    @Test
    public void menuWithoutPinOpensSetupAndTheExpiryAlarmReturnsToThePlayer() {
        launch(null);
        press(KeyEvent.KEYCODE_MENU);
        assertNull(player());
        // Menu without a PIN also turns maintenance on, checked here in the device-protected
        // store.
        assertTrue(store(app.createDeviceProtectedStorageContext()).getBoolean("maintenance", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        long delay = alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime();
        // The expiry alarm is more than 120 s and at most 125 s out, so the exact delay is not
        // pinned down.
        assertTrue(String.valueOf(delay), delay > 120_000 && delay <= 125_000);
        // The alarm fires once the 2 minute window has passed on the wall clock too.
        long since = System.currentTimeMillis() - 125_000;
        // Backdating the start to 125 s ago, past the 120 s window, in both stores.
        for (Context context : new Context[]{app, app.createDeviceProtectedStorageContext()})
            store(context).edit().putLong("maintenanceSince", since).commit();
        // Hands the alarm's saved intent to the running activity through onNewIntent.
        controller.newIntent(shadowOf(alarm.operation).getSavedIntent());
        assertEquals(SERVER + "/player", shadowOf(player()).getLastLoadedUrl());
        assertFalse(store(app).getBoolean("maintenance", true));
    }

    @Test
    public void watchdogReloadsThePlayerOnlyAfterThreeMinutesWithoutHeartbeat() throws Exception {
        launch(null);
        WebView first = player();
        // The heartbeat at 2 min restarts the 3 min watchdog: at 4 min, 2 after the beat, the same
        // WebView remains; at 6 min, 4 after the beat, a new one has replaced it.
        idle(Duration.ofMinutes(2));
        TestViews.js(first, "InvistaDisplay", "heartbeat");
        idle(Duration.ofMinutes(2));
        assertSame(first, player());
        idle(Duration.ofMinutes(2));
        assertNotSame(first, player());
        assertEquals(SERVER + "/player", shadowOf(player()).getLastLoadedUrl());
    }

    @Test
    public void serverErrorsRetryAfter20SecondsAndARendererCrashRestartsThePlayer() {
        launch(null);
        WebView first = player();
        WebViewClient client = shadowOf(first).getWebViewClient();
        PageRequest page = new PageRequest(SERVER + "/player");
        // Both errors arrive at the same moment; the player must outlast 19 s and be replaced at
        // 20 s.
        client.onReceivedHttpError(first, page, new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        client.onReceivedHttpError(first, page, new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        idle(Duration.ofSeconds(19));
        assertSame(first, player());
        idle(Duration.ofSeconds(1));
        WebView second = player();
        assertNotSame(first, second);
        // A further minute brings no new swap, so the errors cause a single reload rather than a
        // repeating one.
        idle(Duration.ofMinutes(1));
        assertSame(second, player());
        // A crashed renderer takes the WebView off the screen at once and shows the recovery text;
        // 3 s later the player loads again.
        shadowOf(second).getWebViewClient().onRenderProcessGone(second, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        assertNull(player());
        assertNotNull(TestViews.withText(activity, "INVISTA TV\n\nRecuperando a programação..."));
        idle(Duration.ofSeconds(3));
        assertEquals(SERVER + "/player", shadowOf(player()).getLastLoadedUrl());
    }

    @Test
    public void verticalContentOnALandscapeOutputTurnsTheStage() {
        // Vertical content, with flip also set, on a 1920×1080 parent: the stage gets swapped
        // width and height and a 90 degree rotation.
        store(app).edit().putString("orientation", "vertical").putBoolean("flip", true).commit();
        launch(null);
        View stage = (View) player().getParent();
        ((View) stage.getParent()).layout(0, 0, 1920, 1080);
        assertEquals(1080, stage.getLayoutParams().width);
        assertEquals(1920, stage.getLayoutParams().height);
        assertEquals(90f, stage.getRotation(), 0f);
    }

    @Test
    public void leavingThePlayerSchedulesTheTwoMinuteReturn() {
        launch(null);
        // Pausing and stopping schedules a return to MainActivity 120 s out, and starting again
        // cancels it, leaving no alarm.
        controller.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(android.os.SystemClock.elapsedRealtime() + 120_000, alarm.triggerAtTime);
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        controller.start();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void displayBridgeStoresTheTokenAndReloadsOnlyOnAChange() throws Exception {
        launch(null);
        WebView first = player();
        String token = "0123456789abcdef0123456789abcdef0123456789abcdef";
        // An upper-case token is refused with false; the same token in lower case is accepted and
        // saved to the device-protected store.
        assertEquals(false, TestViews.js(first, "InvistaDisplay", "setDevice", token.toUpperCase()));
        assertEquals(true, TestViews.js(first, "InvistaDisplay", "setDevice", token));
        assertEquals(token, store(app.createDeviceProtectedStorageContext()).getString("deviceToken", ""));
        // Orientation and flip values already in effect return false and keep the same WebView; a
        // change returns true and, once the looper runs, brings a new WebView.
        assertEquals(false, TestViews.js(first, "InvistaDisplay", "setOrientation", "horizontal"));
        assertEquals(false, TestViews.js(first, "InvistaDisplay", "setFlip", false));
        idle(Duration.ZERO);
        assertSame(first, player());
        assertEquals(true, TestViews.js(first, "InvistaDisplay", "setOrientation", "vertical"));
        idle(Duration.ZERO);
        assertEquals("vertical", store(app.createDeviceProtectedStorageContext()).getString("orientation", ""));
        WebView second = player();
        assertNotSame(first, second);
        assertEquals(true, TestViews.js(second, "InvistaDisplay", "setFlip", true));
        idle(Duration.ZERO);
        assertNotSame(second, player());
        // The activity is still resumed after setup, so isForeground reports true on the newest
        // WebView.
        assertEquals(true, TestViews.js(player(), "InvistaLifecycle", "isForeground"));
    }

    @Test
    public void askAdminOpensTheDeviceAdminRequestForTvAdmin() {
        // The askAdmin extra makes the activity request device admin for the TvAdmin component;
        // activating it on the policy manager shadow is what turns TvAdmin.active true.
        launch(new Intent(app, MainActivity.class).putExtra("askAdmin", true));
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(TvAdmin.component(app), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertFalse(TvAdmin.active(app));
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(TvAdmin.component(app));
        assertTrue(TvAdmin.active(app));
    }

    @Test
    public void unpairingAsksForDeviceAdminOnce() throws Exception {
        launch(null);
        // Two unpair calls in a row lead to exactly one admin request, so a second started
        // activity must not exist.
        TestViews.js(player(), "InvistaDisplay", "setPaired", false);
        TestViews.js(player(), "InvistaDisplay", "setPaired", false);
        idle(Duration.ZERO);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
