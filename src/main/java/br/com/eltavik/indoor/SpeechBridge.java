/*
 * Exposes Android text-to-speech to a WebView's JavaScript. The constructor starts the engine
 * asynchronously. Its init callback picks a Brazilian Portuguese voice, or plain Portuguese as a
 * fallback, and only then sets the ready flag. Until that flag is set, speak refuses to queue
 * anything. close clears the flag and releases the engine, so later speak calls return false.
 */
package br.com.eltavik.indoor;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;

import java.util.Locale;

final class SpeechBridge {
    private TextToSpeech tts;
    /**
     * Volatile because the engine's init callback writes it while JavaScript bridge calls read it
     * on other threads.
     */
    private volatile boolean ready = false;

    SpeechBridge(Context context) {
        tts = new TextToSpeech(context.getApplicationContext(), status -> {
            // The null check covers a callback that arrives after close has already cleared the
            // engine.
            if (status == TextToSpeech.SUCCESS && tts != null) {
                int result = tts.setLanguage(new Locale("pt", "BR"));
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    result = tts.setLanguage(new Locale("pt"));
                }
                tts.setSpeechRate(0.92f);
                // Ready reflects only the last setLanguage result: if pt-BR is missing but pt is
                // supported, the fallback result makes this true.
                ready = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
            }
        });
    }

    @JavascriptInterface
    public boolean available() {
        return ready;
    }

    @JavascriptInterface
    public boolean speak(String text, int count) {
        if (!ready || tts == null || text == null) {
            return false;
        }

        // Limpa controle invisível e limita tamanho.
        String clean = text.replaceAll("[\\x00-\\x1F]", " ").trim();

        // Text that is empty after cleaning, or longer than 200 characters, is rejected rather
        // than truncated.
        if (clean.isEmpty() || clean.length() > 200) {
            return false;
        }

        // Clamps the repeat count to 1..3: a count of 0 or less gives 1, and 5 gives 3.
        int repeat = Math.max(1, Math.min(3, count));

        // QUEUE_FLUSH drops whatever an earlier call left queued, so a new announcement cuts off
        // the previous one.
        tts.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "senha0");

        for (int i = 1; i < repeat; i++) {
            // Each extra repetition is preceded by 500 ms of silence, so a count of 3 plays
            // speech, pause, speech, pause, speech.
            tts.playSilentUtterance(500, TextToSpeech.QUEUE_ADD, "pausa" + i);
            tts.speak(clean, TextToSpeech.QUEUE_ADD, null, "senha" + i);
        }

        return true;
    }

    void close() {
        ready = false;

        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {
            }

            tts = null;
        }
    }
}
