package br.com.eltavik.indoor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): Robolectric hosts the app here, and this class does the host's part. It
 * points the "server" setting at -Dserver (the stand-in of stubs/ by default), launches
 * MainActivity as the launcher does, creates and starts the KeepAliveService that the activity
 * asks for, runs the main looper while the service polls, and prints what the screen shows and
 * what the poll brought back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {
    @Test
    public void start() throws Exception {
        String server = System.getProperty("server", "http://127.0.0.1:8787");
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("invista-config", Context.MODE_PRIVATE);
        // The device token is what a paired player page hands over through InvistaDisplay.setDevice.
        prefs.edit().putString("server", server)
                .putString("deviceToken", "0123456789abcdef0123456789abcdef0123456789abcdef").commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent asked = shadowOf(app).getNextStartedService();
        if (asked != null) Robolectric.buildService(KeepAliveService.class, asked).create().startCommand(0, 1);
        WebView page = TestViews.find(activity, WebView.class);
        if (page == null) {
            System.out.println("Screen: setup - " + TestViews.find(activity, TextView.class).getText());
        } else {
            // The WebView engine asks the page's client for the page it loads.
            String url = shadowOf(page).getLastLoadedUrl();
            WebResourceResponse response = shadowOf(page).getWebViewClient()
                    .shouldInterceptRequest(page, new PageRequest(url));
            System.out.println("Screen: player " + url + (response == null ? " (not served)"
                    : " (" + response.getData().readAllBytes().length + " bytes of HTML served)"));
        }
        // The service's first poll comes 10 s after its start.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(500);
        }
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println("Service polled " + server + "/api/device/wake: pinHash mirrored = \""
                + prefs.getString("pinHash", "") + "\"" + (opened == null ? "" : ", asked to open " + opened));
    }
}
