/*
 * Drives KeepAliveService and BootReceiver under Robolectric against a StandInServer. Each test
 * starts its own server on a free port, serving from a temporary folder, and configure writes the
 * server's address and a device token into the normal store. Results are read from four places:
 * the shadowed AlarmManager's next alarm, the application's started-activity queue, the wake lines
 * the server records, and both the normal and device-protected "invista-config" stores. The HDMI
 * test waits in real time for the started activity, while the alarm tests only run the main
 * looper.
 */
package br.com.eltavik.indoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import server.StandInServer;

/** Job 12 (the keep-alive service and its polls) and job 13 (the boot start). */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
    /**
     * Lowercase hex of 48 characters, sent as token= in the wake line the server records, as the
     * HDMI test's expected line shows.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private Application app;
    private SharedPreferences prefs, bootPrefs;

    @Before
    public void configure() throws Exception {
        // Port 0 lets the server take any free port, read back through port(); the temporary
        // folder holds the files it answers with, such as wake.json.
        server = new StandInServer(0, folder.getRoot().toPath());
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("invista-config", Context.MODE_PRIVATE);
        // The device-protected store is a separate file from prefs, and BootReceiver reads
        // maintenance from it, so checks of boot or of cleared maintenance must look at both.
        bootPrefs = app.createDeviceProtectedStorageContext().getSharedPreferences("invista-config", Context.MODE_PRIVATE);
        // commit writes synchronously, so server and token are in place before the service reads
        // them.
        prefs.edit().putString("server", "http://127.0.0.1:" + server.port()).putString("deviceToken", TOKEN).commit();
    }

    @After
    public void stop() {
        // Each test has its own server, stopped here.
        server.stop();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Broadcasts the HDMI audio plug state, 0 for unplugged and 1 for plugged, then runs the main
     * looper so registered receivers handle it before the method returns.
     */
    private void hdmi(int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anHdmiChangePollsTheServerWhichMirrorsThePinAndOpensThePlayer() throws Exception {
        // wake.json is the server's reply to a wake poll: the pinHash to mirror into prefs, and
        // open:true to ask for the player.
        Files.write(folder.getRoot().toPath().resolve("wake.json"), "{\"pinHash\":\"abc\",\"open\":true}".getBytes());
        // Maintenance is set in both stores so the test can prove that the poll clears each one.
        for (SharedPreferences store : new SharedPreferences[]{prefs, bootPrefs})
            store.edit().putBoolean("maintenance", true).putLong("maintenanceSince", 1L).commit();
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getResources().getIdentifier("brand_icon", "drawable", app.getPackageName()),
                notification.getSmallIcon().getResId());
        // An unplug and then a plug, so the last recorded wake must carry hdmi=1, the state of the
        // latest broadcast.
        hdmi(0);
        hdmi(1);
        Intent opened = null;
        // Waits up to 200 × 50 ms, about 10 s of real time, for the activity that the poll reply
        // asks for.
        for (int i = 0; i < 200 && (opened = shadowOf(app).getNextStartedActivity()) == null; i++) Thread.sleep(50);
        assertTrue(opened.getBooleanExtra("forceOpen", false));
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("wake token=" + TOKEN + " hdmi=1 admin=0 screen=on", server.wakes.get(server.wakes.size() - 1));
        assertEquals("abc", prefs.getString("pinHash", ""));
        assertFalse(prefs.getBoolean("maintenance", true));
        assertFalse(bootPrefs.getBoolean("maintenance", true));
    }

    @Test
    public void theServiceReopensThePlayerAfterScreenOnTaskRemovalAndStickyRestartsButNotInMaintenance() {
        ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class).create();
        // A null intent is what the system passes on a sticky restart; the service must still
        // answer START_STICKY and schedule a reopen 15 s out.
        assertEquals(android.app.Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        // Robolectric's clock stays still until the looper is told to advance, so the trigger time
        // equals elapsedRealtime plus the delay exactly.
        assertEquals(SystemClock.elapsedRealtime() + 15_000, alarms().peekNextScheduledAlarm().triggerAtTime);
        // Screen on replaces the 15 s reopen with one 3 s out.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SystemClock.elapsedRealtime() + 3_000, alarms().peekNextScheduledAlarm().triggerAtTime);
        prefs.edit().putBoolean("maintenance", true).commit();
        // With maintenance on, onTaskRemoved leaves the 3 s alarm as the next one.
        controller.get().onTaskRemoved(new Intent());
        assertEquals(SystemClock.elapsedRealtime() + 3_000, alarms().peekNextScheduledAlarm().triggerAtTime);
        prefs.edit().putBoolean("maintenance", false).commit();
        // Without maintenance, task removal puts the 15 s reopen back as the next alarm.
        controller.get().onTaskRemoved(new Intent());
        assertEquals(SystemClock.elapsedRealtime() + 15_000, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void bootStartsAConfiguredPlayerWithAFallbackAlarmUnlessInMaintenance() {
        bootPrefs.edit().putBoolean("maintenance", true).commit();
        // With maintenance on in the device-protected store, boot starts neither the activity nor
        // the fallback alarm.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(alarms().peekNextScheduledAlarm());
        bootPrefs.edit().putBoolean("maintenance", false).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm fallback = alarms().peekNextScheduledAlarm();
        // The fallback alarm is due 12 s after boot and targets MainActivity, the same activity
        // boot has just started.
        assertEquals(SystemClock.elapsedRealtime() + 12_000, fallback.triggerAtTime);
        assertEquals(MainActivity.class.getName(),
                shadowOf(fallback.operation).getSavedIntent().getComponent().getClassName());
    }
}
