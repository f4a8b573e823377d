package br.com.eltavik.indoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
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

/** Jobs 5 and 6: the player page and the media cache, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CacheBridgeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private String base;
    private Application app;
    private WebView player;
    private WebViewClient client;
    private CacheBridge cache;

    @Before
    public void launch() throws Exception {
        server = new StandInServer(0, folder.getRoot().toPath());
        base = "http://127.0.0.1:" + server.port();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("invista-config", Context.MODE_PRIVATE).edit().putString("server", base).commit();
        player = TestViews.find(Robolectric.buildActivity(MainActivity.class).setup().get(), WebView.class);
        client = shadowOf(player).getWebViewClient();
        cache = (CacheBridge) shadowOf(player).getJavascriptInterface("InvistaCache");
    }

    @After
    public void stop() {
        server.stop();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private byte[] body(WebResourceResponse response) throws Exception {
        return response.getData().readAllBytes();
    }

    @Test
    public void playerPageComesFromTheServerAndFromItsSavedCopyOnceTheServerIsGone() throws Exception {
        byte[] page = Files.readAllBytes(Paths.get("stubs/site/player.html"));
        Files.write(folder.getRoot().toPath().resolve("player.html"), page);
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
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    @Test
    public void enqueuedMediaIsCheckedBySha256AndServedWithRanges() throws Exception {
        Path media = Files.createDirectory(folder.getRoot().toPath().resolve("media"));
        byte[] video = "0123456789 a small stand-in video".getBytes();
        String good = "0123456789abcdef0123456789abcdef", bad = "fedcba9876543210fedcba9876543210";
        Files.write(media.resolve(good), video);
        Files.write(media.resolve(bad), video);
        String list = "[{\"id\":\"" + good + "\",\"url\":\"/media/" + good + "\",\"mime\":\"video/mp4\",\"sha256\":\"" + sha256(video)
                + "\"},{\"id\":\"" + bad + "\",\"url\":\"/media/" + bad + "\",\"sha256\":\"" + sha256(new byte[1]) + "\"}]";
        cache.enqueue(list);
        String[] error = {""};
        waitFor(() -> !(error[0] = cache.takeError()).isEmpty());
        assertTrue(error[0], error[0].startsWith("Falha ao baixar mídia " + bad));
        assertTrue(cache.ready(list.substring(0, list.indexOf("},") + 1) + "]"));
        assertFalse(cache.ready(list));
        JSONObject stats = new JSONObject(cache.stats(list));
        assertEquals(1, stats.getInt("cached"));
        assertEquals(2, stats.getInt("total"));
        assertEquals(video.length, stats.getLong("cacheBytes"));

        WebResourceResponse range = client.shouldInterceptRequest(player,
                new PageRequest(base + "/media/" + good, "Range", "bytes=2-5"));
        assertEquals(206, range.getStatusCode());
        assertEquals("video/mp4", range.getMimeType());
        assertEquals("bytes 2-5/" + video.length, range.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(video, 2, 6), body(range));
        assertArrayEquals(video, body(client.shouldInterceptRequest(player, new PageRequest(base + "/media/" + good))));
        assertNull(client.shouldInterceptRequest(player,
                new PageRequest(base + "/media/" + good, "Range", "bytes=" + video.length + "-")));

        assertTrue(cache.clearMediaCache());
        assertFalse(cache.ready(list));
        assertEquals(0, new JSONObject(cache.stats(list)).getInt("cached"));
    }
}
