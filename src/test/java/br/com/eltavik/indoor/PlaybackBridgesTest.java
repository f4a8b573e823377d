/*
 * Calls the InvistaNativeVideo and InvistaSpeech bridges through TestViews.js, as the page would,
 * on the player WebView of a freshly set up MainActivity. launch registers pt-BR as an available
 * language on the text-to-speech shadow before setup, then runs the looper once so work posted
 * during setup is done. Results are read from the bridges' return values, the music stream volume,
 * the last JavaScript the WebView evaluated, and the text the text-to-speech shadow recorded.
 */
package br.com.eltavik.indoor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 7 (InvistaNativeVideo) and job 8 (InvistaSpeech), as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackBridgesTest {
    private Application app;
    private WebView player;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("invista-config", Context.MODE_PRIVATE).edit()
                .putString("server", "https://signage.example").commit();
        // Registered before setup, because the speech engine instance already exists once setup is
        // done.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "BR"));
        player = TestViews.find(Robolectric.buildActivity(MainActivity.class).setup().get(), WebView.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playOpensTheCachedFileInExoPlayerAndItsEventsReachThePage() throws Exception {
        String id = "0123456789abcdef0123456789abcdef";
        // A file named by the id under saved-media is what counts as cached; its bytes are no
        // video, so playback must fail to parse it.
        File media = new File(app.getFilesDir(), "saved-media/" + id);
        Files.write(media.toPath(), "not a video container".getBytes());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 9 is set so the final check can show that the failed playback leaves it at that
        // level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // An id with no cached file is refused with false, and the cached one starts with true.
        assertEquals(false, TestViews.js(player, "InvistaNativeVideo", "play", "fedcba9876543210fedcba9876543210", "", true));
        assertEquals(true, TestViews.js(player, "InvistaNativeVideo", "play", id, "", true));
        // Unmuted by the page after a muted start: the one retry after the first error keeps it.
        TestViews.js(player, "InvistaNativeVideo", "setPlaybackMuted", false);
        // Waits up to 100 rounds, each 100 ms of looper time plus 20 ms of real time, for the
        // bridge to call back into the page.
        for (int i = 0; i < 100 && shadowOf(player).getLastEvaluatedJavascript() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The error reaches the page as guarded JavaScript that calls
        // window.InvistaNativeVideoEvent with the event type and the error code name.
        assertEquals("window.InvistaNativeVideoEvent&&window.InvistaNativeVideoEvent('error','"
                + "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED')", shadowOf(player).getLastEvaluatedJavascript());
        // The music volume ends at 9 after the failed playback.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void muteSavesTheMusicVolumeAndUnmuteRestoresIt() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // Muting twice must not save the already zero volume over 9; if it did, unmuting would
        // restore 0 instead of 9.
        TestViews.js(player, "InvistaNativeVideo", "setPlaybackMuted", true);
        TestViews.js(player, "InvistaNativeVideo", "setPlaybackMuted", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        TestViews.js(player, "InvistaNativeVideo", "setPlaybackMuted", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void speakSaysTheCleanedTextOneToThreeTimesAndRefusesEmptyOrLongText() throws Exception {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // SUCCESS is delivered to the engine's init listener by hand before available is asked.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(true, TestViews.js(player, "InvistaSpeech", "available"));
        // Spaces at both ends are trimmed and the newline becomes a space, and a count of 2 queues
        // the text twice.
        assertEquals(true, TestViews.js(player, "InvistaSpeech", "speak", " Senha\n42 ", 2));
        assertEquals(java.util.Arrays.asList("Senha 42", "Senha 42"), shadowOf(tts).getSpokenTextList());
        // A count of 7 is held to 3, so the list grows from 2 to 5.
        assertEquals(true, TestViews.js(player, "InvistaSpeech", "speak", "A7", 7));
        assertEquals(5, shadowOf(tts).getSpokenTextList().size());
        // Blank text and a 201-character text are both refused with false and add nothing, so 5
        // entries remain.
        assertEquals(false, TestViews.js(player, "InvistaSpeech", "speak", " \t ", 1));
        assertEquals(false, TestViews.js(player, "InvistaSpeech", "speak", "x".repeat(201), 1));
        assertEquals(5, shadowOf(tts).getSpokenTextList().size());
    }
}
