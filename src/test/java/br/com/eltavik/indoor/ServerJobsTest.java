/*
 * Covers the parts of MainActivity that reach a StandInServer: the player page served through the
 * WebView client together with its saved copy, CacheBridge downloading and serving media, the
 * InvistaUpdater download and install, and UpdateReceiver's handling of installer results. launch
 * starts the server on a free port over a temporary folder, points the server setting at it and
 * sets up the activity. It then keeps the WebView, its client and the InvistaCache bridge for
 * direct calls, and stop ends the server after each test. The server answers with the files in
 * that folder, so a test changes a reply by writing or deleting a file. Background work is awaited
 * with waitFor and settle, which poll in real time for about 10 s.
 */
package br.com.eltavik.indoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * The jobs that talk to the stand-in server: 5 (the player page), 6 (the media cache), 10 and 11
 * (the self-update through InvistaUpdater, and the installer's result).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * A 48-character lowercase hex device token, passed as the second argument of beginUpdate.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private String base;
    private Application app;
    private MainActivity activity;
    private WebView player;
    private WebViewClient client;
    private CacheBridge cache;

    @Before
    public void launch() throws Exception {
        server = new StandInServer(0, folder.getRoot().toPath());
        base = "http://127.0.0.1:" + server.port();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("invista-config", Context.MODE_PRIVATE).edit().putString("server", base).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        player = TestViews.find(activity, WebView.class);
        client = shadowOf(player).getWebViewClient();
        // Cast to CacheBridge so tests can call its methods directly rather than through
        // JavaScript.
        cache = (CacheBridge) shadowOf(player).getJavascriptInterface("InvistaCache");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte, the form the cache list and
     * beginUpdate carry.
     */
    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Reads the response stream to its end, which uses it up, so each response is read only once.
     */
    private byte[] body(WebResourceResponse response) throws Exception {
        return response.getData().readAllBytes();
    }

    @Test
    public void playerPageComesFromTheServerAndFromItsSavedCopyOnceTheServerIsGone() throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        byte[] page = Files.readAllBytes(Paths.get("stubs/site/player.html"));
        Files.write(folder.getRoot().toPath().resolve("player.html"), page);
        // The first request fetches the page and saves it as player-ultimo.html; after the server
        // stops, the same request is answered from that copy.
        assertArrayEquals(page, body(client.shouldInterceptRequest(player, new PageRequest(base + "/player"))));
        assertArrayEquals(page, Files.readAllBytes(new File(app.getFilesDir(), "player-ultimo.html").toPath()));
        server.stop();
        assertArrayEquals(page, body(client.shouldInterceptRequest(player, new PageRequest(base + "/player"))));
    }

    @Test
    public void incompletePagesAndOtherHostsAreNotServed() throws Exception {
        Files.write(folder.getRoot().toPath().resolve("player.html"), new byte[999]);
        assertNull(client.shouldInterceptRequest(player, new PageRequest(base + "/player")));
        assertFalse(new File(app.getFilesDir(), "player-ultimo.html").exists());
        assertNull(client.shouldInterceptRequest(player, new PageRequest("http://127.0.0.2:" + server.port() + "/player")));
        Path page = Files.write(folder.getRoot().toPath().resolve("player.html"), new byte[1000]);
        assertEquals(1000, body(client.shouldInterceptRequest(player, new PageRequest(base + "/player"))).length);
        Files.delete(page);
        // With the server's file gone, the 1000-byte copy saved by the request before still
        // answers.
        assertEquals(1000, body(client.shouldInterceptRequest(player, new PageRequest(base + "/player"))).length);
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 tries 50 ms apart, about 10 s; on a timeout it returns quietly and leaves the
        // failure to the next assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    @Test
    public void enqueuedMediaIsCheckedBySha256AndServedWithRanges() throws Exception {
        Path media = Files.createDirectory(folder.getRoot().toPath().resolve("media"));
        byte[] video = "0123456789 a small stand-in video".getBytes();
        String good = "0123456789abcdef0123456789abcdef", bad = "fedcba9876543210fedcba9876543210";
        Files.write(media.resolve(good), video);
        Files.write(media.resolve(bad), video);
        // Two entries: good has the hash of its own bytes and a mime type, while bad carries the
        // hash of a single zero byte, which its bytes do not match.
        String list = "[{\"id\":\"" + good + "\",\"url\":\"/media/" + good + "\",\"mime\":\"video/mp4\",\"sha256\":\"" + sha256(video)
                + "\"},{\"id\":\"" + bad + "\",\"url\":\"/media/" + bad + "\",\"sha256\":\"" + sha256(new byte[1]) + "\"}]";
        cache.enqueue(list);
        String[] error = {""};
        // takeError is polled until it returns a non-empty message, and the assignment keeps that
        // message for the assertion.
        waitFor(() -> !(error[0] = cache.takeError()).isEmpty());
        assertTrue(error[0], error[0].startsWith("Falha ao baixar mídia " + bad));
        // The substring keeps only the first entry, up to its closing brace, and ] closes the
        // array; that list is ready, while the full list is not because bad failed.
        assertTrue(cache.ready(list.substring(0, list.indexOf("},") + 1) + "]"));
        assertFalse(cache.ready(list));
        // stats compares the list with the cache: 1 of 2 entries cached, and cacheBytes equal to
        // the good file's length.
        JSONObject stats = new JSONObject(cache.stats(list));
        assertEquals(1, stats.getInt("cached"));
        assertEquals(2, stats.getInt("total"));
        assertEquals(video.length, stats.getLong("cacheBytes"));

        // Range 2-5 includes both ends: a 206 with bytes 2-5/length and the four bytes at indexes
        // 2 to 5, since copyOfRange's end of 6 is exclusive.
        WebResourceResponse range = client.shouldInterceptRequest(player,
                new PageRequest(base + "/media/" + good, "Range", "bytes=2-5"));
        assertEquals(206, range.getStatusCode());
        assertEquals("video/mp4", range.getMimeType());
        assertEquals("bytes 2-5/" + video.length, range.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(video, 2, 6), body(range));
        assertArrayEquals(video, body(client.shouldInterceptRequest(player, new PageRequest(base + "/media/" + good))));
        // A range that starts at the file's length lies past the last byte, so no response is
        // given and the request is left to the WebView.
        assertNull(client.shouldInterceptRequest(player,
                new PageRequest(base + "/media/" + good, "Range", "bytes=" + video.length + "-")));

        // Clearing the cache returns true and leaves nothing cached, so ready turns false and
        // cached drops to 0.
        assertTrue(cache.clearMediaCache());
        assertFalse(cache.ready(list));
        assertEquals(0, new JSONObject(cache.stats(list)).getInt("cached"));
    }

    private String status() throws Exception {
        // status returns a JSON string, and its status field holds the updater's state.
        return new JSONObject((String) TestViews.js(player, "InvistaUpdater", "status")).getString("status");
    }

    /**
     * Polls while the status still equals passing, for about 10 s at most, and returns whatever
     * the status is then.
     */
    private String settle(String passing) throws Exception {
        for (int i = 0; i < 200 && passing.equals(status()); i++) Thread.sleep(50);
        return status();
    }

    private String begin(String id, String sha) throws Exception {
        return (String) TestViews.js(player, "InvistaUpdater", "beginUpdate", id, TOKEN, sha);
    }

    @Test
    public void aNewerApkIsDownloadedCheckedAndInstalledOnceInstallsAreAllowed() throws Exception {
        // The newer APK is served as update.apk, and its hash is what beginUpdate expects the
        // download to have.
        Path apk = Files.copy(Paths.get("target/update-newer.apk"), folder.getRoot().toPath().resolve("update.apk"));
        String sha = sha256(Files.readAllBytes(apk));
        String id = "0123456789abcdef0123456789abcdef";
        // Without permission to install packages the updater answers permission_required and, once
        // the looper runs, opens the unknown-sources settings screen.
        assertEquals("permission_required", begin(id, sha));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the permission granted, the same request starts downloading and then moves to
        // installing once the APK is checked and committed.
        assertEquals("downloading", begin(id, sha));
        assertEquals("installing", settle("downloading"));
        // The download is deleted once the session is committed.
        File download = new File(app.getCacheDir(), "invista-update-" + id + ".apk");
        waitFor(() -> !download.exists());
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The first installer session belongs to this app's own package.
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals(app.getPackageName(), session.getAppPackageName());
        // The installer answers through the status intent that the app handed to commit().
        PendingIntent result = PendingIntent.getBroadcast(app, id.hashCode(),
                new Intent(app, UpdateReceiver.class).setAction("br.com.eltavik.indoor.UPDATE_RESULT"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE returns the app's own PendingIntent, matched by request code
        // id.hashCode() and the UPDATE_RESULT action; sending SUCCESS through it makes
        // UpdateReceiver record installed.
        result.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("installed", status());
    }

    @Test
    public void busyUpdatesWrongChecksumsAndOlderVersionsAreRefused() throws Exception {
        // Install permission is granted first, so each refusal below comes from the updater's own
        // checks.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The APK of the version that is installed now.
        String current = sha256(Files.readAllBytes(
                Files.copy(Paths.get("target/indoor.apk"), folder.getRoot().toPath().resolve("update.apk"))));
        String first = "11111111111111111111111111111111", second = "22222222222222222222222222222222";
        // The 4-character id 1111 is refused as invalid, while the 32-character ids below are
        // accepted.
        assertEquals("invalid", begin("1111", current));
        SharedPreferences update = app.getSharedPreferences("invista-update", Context.MODE_PRIVATE);
        // Another command still downloading, last updated 100 s ago, makes a new command busy; at
        // 130 s old it no longer blocks.
        update.edit().putString("id", "33333333333333333333333333333333").putString("status", "downloading")
                .putLong("updatedAt", System.currentTimeMillis() - 100_000).commit();
        assertEquals("busy", begin(first, current));
        update.edit().putLong("updatedAt", System.currentTimeMillis() - 130_000).commit();
        // The hash of one zero byte cannot match the downloaded APK, so the download ends failed
        // with the signature message.
        assertEquals("downloading", begin(first, sha256(new byte[1])));
        assertEquals("failed", settle("downloading"));
        assertEquals("Assinatura de arquivo diferente da versão anunciada", update.getString("message", ""));
        // The same id after a failure returns failed again instead of starting over, so a new
        // attempt needs a new id.
        assertEquals("failed", begin(first, current));
        // A new id with the correct hash of the installed version's APK downloads, then fails
        // because it is not a newer version.
        assertEquals("downloading", begin(second, current));
        assertEquals("failed", settle("downloading"));
        assertEquals("Versão ou aplicativo incorreto", update.getString("message", ""));
    }

    @Test
    public void installerResultsAreRecordedOnlyForTheCurrentCommand() {
        SharedPreferences update = app.getSharedPreferences("invista-update", Context.MODE_PRIVATE);
        update.edit().putString("id", "current").putString("status", "installing").commit();
        UpdateReceiver receiver = new UpdateReceiver();
        // A result whose commandId differs from the stored id changes nothing.
        receiver.onReceive(app, new Intent().putExtra("commandId", "older")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("installing", update.getString("status", ""));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action sets confirmation and starts the installer's confirm intent with
        // FLAG_ACTIVITY_NEW_TASK, which Android requires for an activity started from a receiver's
        // context.
        receiver.onReceive(app, new Intent().putExtra("commandId", "current")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("confirmation", update.getString("status", ""));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), shown.getAction());
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A failure records failed along with the installer's status message.
        receiver.onReceive(app, new Intent().putExtra("commandId", "current")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflito"));
        assertEquals("failed", update.getString("status", ""));
        assertEquals("conflito", update.getString("message", ""));
    }
}
