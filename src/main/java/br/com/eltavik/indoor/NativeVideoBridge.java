/*
 * Plays cached videos with ExoPlayer on a TextureView beside a WebView. Page JavaScript drives it
 * through @JavascriptInterface methods, and it reports playing, progress, ended and error events
 * through window.InvistaNativeVideoEvent. Each start, hide or reset increments playGeneration.
 * Delayed callbacks, fades, timeouts and queued events capture that value and do nothing once it
 * has moved on. A start shows a frozen snapshot of the previous video until the new first frame
 * fades in. Errors get one retry after 700 ms, and premature ends get one seek-back retry. Muting
 * drives both the player volume and the system music stream.
 */
package br.com.eltavik.indoor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;

final class NativeVideoBridge {
    /**
     * Used for both the fade-in on the first frame and the fade-out in hide.
     */
    private static final long FADE_MS = 400L;

    private final Activity activity;
    private final TextureView video;
    private final WebView web;
    private final CacheBridge cache;
    private final ExoPlayer player;
    private final AudioManager audio;
    /**
     * Main-thread handler for progress ticks, first-frame timeouts and retry delays; close clears
     * all of its callbacks at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only the latest progress runnable is kept, so scheduleProgress can remove it before posting
     * a new one.
     */
    private Runnable progressTask;
    /**
     * Music volume saved at the app's first mute. -1 means nothing is saved, and unmuting then
     * restores half the maximum, at least 1.
     */
    private int savedMusicVolume = -1;
    /**
     * True while the app holds the music stream muted. Unmuting touches the system volume only
     * when this is set, so setPlaybackMuted(false) does not undo a mute the app did not make.
     */
    private boolean mutedByApp = false;
    /**
     * Incremented by each start, hide and hideInternal. Retries keep the current value, so their
     * own callbacks stay valid.
     */
    private long playGeneration = 0;
    private boolean firstFrame = false;
    /**
     * Each item gets at most one premature-end retry and one error retry; both counters reset on
     * every new play.
     */
    private int prematureEndRetries = 0;
    private int playbackErrorRetries = 0;
    /**
     * Kept so failOrRetry can rebuild the same item. It stays empty until a play obtains a source.
     */
    private String currentSource = "";
    private boolean currentMuted = true;
    /**
     * Set while a hide fade runs. It blocks first-frame fade-ins and progress ticks and turns
     * repeated hide calls into no-ops.
     */
    private boolean fadingOut = false;
    // Quadro congelado do vídeo anterior, exibido durante a troca até o
    // primeiro quadro do novo vídeo aparecer.
    private Bitmap transitionBitmap;
    private ImageView transitionFrame;

    NativeVideoBridge(Activity activity, TextureView video, WebView web, CacheBridge cache) {
        this.activity = activity;
        this.video = video;
        this.web = web;
        this.cache = cache;
        this.audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails to
        // initialise.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(activity)
                .setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(activity, renderers).build();
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state != Player.STATE_ENDED) return;
                long duration = player.getDuration();
                long position = player.getCurrentPosition();
                // An end more than 1.2 seconds early in a clip longer than 2 seconds counts as
                // premature. Example: duration 30000 and position 25000 seek to 24500 and restart.
                // A second premature end hides the video and reports VIDEO_PREMATURE_END.
                if (duration > 2_000 && position + 1_200 < duration) {
                    if (prematureEndRetries < 1) {
                        prematureEndRetries++;
                        player.seekTo(Math.max(0, position - 500));
                        player.prepare();
                        player.play();
                    } else {
                        hideInternal();
                        event("error", "VIDEO_PREMATURE_END");
                    }
                    return;
                }
                event("ended", "");
            }

            @Override public void onPlayerError(PlaybackException error) {
                // Player errors share one retry budget with the first-frame timeout.
                failOrRetry(error.getErrorCodeName());
            }

            @Override public void onRenderedFirstFrame() {
                // Only the first rendered frame of an attempt starts the fade-in, and none does
                // during a hide fade.
                if (fadingOut || firstFrame) return;
                firstFrame = true;
                long generation = playGeneration;
                video.animate().cancel();
                video.animate().alpha(1f).setDuration(FADE_MS).withEndAction(() -> {
                    // The snapshot is removed only after the fade-in finishes and only if no newer
                    // play or hide started, so the old frame covers the gap until the new video is
                    // opaque.
                    if (generation != playGeneration) return;
                    clearTransitionFrame();
                }).start();
                event("playing", "");
            }
        });
        player.setVideoTextureView(video);
    }

    /**
     * Lets the page detect that progress events will arrive.
     */
    @JavascriptInterface
    public boolean supportsPlaybackProgress() { return true; }

    @JavascriptInterface
    public boolean play(String mediaId, String checksum, boolean muted) {
        // Full-screen play is the region at 0,0 with a 1000 by 1000 per-mille size.
        return playInternal(mediaId, checksum, muted, 0, 0, 1000, 1000);
    }

    @JavascriptInterface
    public boolean playRegion(String mediaId, String checksum, boolean muted,
            int leftPerMil, int topPerMil, int widthPerMil, int heightPerMil) {
        return playInternal(mediaId, checksum, muted, leftPerMil, topPerMil, widthPerMil, heightPerMil);
    }

    private boolean playInternal(String mediaId, String checksum, boolean muted,
            int leftPerMil, int topPerMil, int widthPerMil, int heightPerMil) {
        // The cache lookup runs on the WebView's bridge thread. A null or empty URL returns false
        // at once and changes nothing on screen.
        String source = cache.playableUrl(mediaId, checksum);
        if (source == null || source.isEmpty()) return false;
        // All view and player work is posted to the UI thread, so true only means a start was
        // queued.
        activity.runOnUiThread(() -> {
            try {
                // Incrementing first invalidates the previous item's timeouts, progress ticks,
                // fade callbacks and queued events.
                final long generation = ++playGeneration;
                video.animate().cancel();
                // Captura o quadro da mídia anterior antes de parar o player.
                captureTransitionFrame();
                fadingOut = false;
                firstFrame = false;
                prematureEndRetries = 0;
                playbackErrorRetries = 0;
                currentSource = source;
                currentMuted = muted;
                applyRegion(leftPerMil, topPerMil, widthPerMil, heightPerMil);
                player.stop();
                player.clearMediaItems();
                // Starts transparent; onRenderedFirstFrame fades it in.
                video.setAlpha(0f);
                video.setVisibility(View.VISIBLE);
                setPlaybackMutedInternal(muted);
                player.setVolume(muted ? 0f : 1f);
                player.setMediaItem(MediaItem.fromUri(source));
                player.prepare();
                player.play();
                scheduleFirstFrameTimeout(generation);
                scheduleProgress(generation);
            } catch (Exception e) {
                hideInternal();
                event("error", e.getClass().getSimpleName());
            }
        });
        return true;
    }

    /**
     * Converts per-mille coordinates into pixels of the parent, falling back to the display size
     * before layout. Left and top are clamped to 0..1000, and width and height to 1..the remaining
     * space. Example: a 1920×1080 parent with 500,250,500,500 gives 960×540 at margins 960,270.
     */
    private void applyRegion(int leftPerMil, int topPerMil, int widthPerMil, int heightPerMil) {
        View parent = (View) video.getParent();
        int containerWidth = parent != null && parent.getWidth() > 0
                ? parent.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int containerHeight = parent != null && parent.getHeight() > 0
                ? parent.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
        int left = Math.max(0, Math.min(1000, leftPerMil));
        int top = Math.max(0, Math.min(1000, topPerMil));
        int width = Math.max(1, Math.min(1000 - left, widthPerMil));
        int height = Math.max(1, Math.min(1000 - top, heightPerMil));
        int targetWidth = Math.max(1, containerWidth * width / 1000);
        int targetHeight = Math.max(1, containerHeight * height / 1000);
        int targetLeft = containerWidth * left / 1000;
        int targetTop = containerHeight * top / 1000;
        FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) video.getLayoutParams();
        // An unchanged layout is kept as is, avoiding a needless relayout.
        if (current != null && current.width == targetWidth && current.height == targetHeight
                && current.leftMargin == targetLeft && current.topMargin == targetTop) return;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = targetLeft;
        params.topMargin = targetTop;
        video.setLayoutParams(params);
    }

    @JavascriptInterface
    public void hide() {
        activity.runOnUiThread(() -> {
            // A hide during a running fade-out is ignored. Otherwise the generation bump cancels
            // the current item's callbacks.
            if (fadingOut) return;
            final long generation = ++playGeneration;
            fadingOut = true;
            video.animate().cancel();
            clearTransitionFrame();
            // An already transparent video is stopped at once, with no fade.
            if (video.getAlpha() <= 0f) {
                hideInternal();
                return;
            }
            video.animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> {
                // If a play starts during the fade, this end action does nothing and leaves the
                // new item playing.
                if (generation != playGeneration) return;
                hideInternal();
            }).start();
        });
    }

    /**
     * Guarda um quadro do vídeo atual e o desenha atrás do TextureView até o
     * próximo vídeo ficar visível.
     */
    private void captureTransitionFrame() {
        // Any earlier snapshot is dropped first, so at most one overlay exists.
        clearTransitionFrame();
        // With no rendered frame, a hidden video or no surface, there is nothing to freeze.
        if (!firstFrame || video.getAlpha() <= 0f || !video.isAvailable()) return;
        if (!(video.getParent() instanceof FrameLayout)) return;
        try {
            int width = video.getWidth();
            int height = video.getHeight();
            if (width <= 0 || height <= 0) return;
            // Limita o snapshot a 960 px de lado para reduzir o custo.
            float scale = Math.min(1f, Math.min(960f / width, 960f / height));
            int bitmapWidth = Math.max(1, Math.round(width * scale));
            int bitmapHeight = Math.max(1, Math.round(height * scale));
            Bitmap frame = video.getBitmap(bitmapWidth, bitmapHeight);
            if (frame == null) return;
            transitionBitmap = frame;
            ImageView overlay = new ImageView(activity);
            overlay.setScaleType(ImageView.ScaleType.FIT_XY);
            overlay.setImageBitmap(transitionBitmap);
            overlay.setAlpha(video.getAlpha());
            FrameLayout parent = (FrameLayout) video.getParent();
            // Inserting at the video's index puts the overlay just below it. The overlay copies
            // the video's layout params, so it covers the same region.
            parent.addView(overlay, parent.indexOfChild(video),
                    new FrameLayout.LayoutParams((FrameLayout.LayoutParams) video.getLayoutParams()));
            transitionFrame = overlay;
        } catch (Exception ignored) {
            // Sem snapshot, a troca segue sem o quadro de transição.
            clearTransitionFrame();
        }
    }

    private void clearTransitionFrame() {
        if (transitionFrame != null) {
            // The drawable is detached before the bitmap is recycled, so the view never draws a
            // recycled bitmap.
            transitionFrame.setImageDrawable(null);
            if (transitionFrame.getParent() instanceof FrameLayout) {
                ((FrameLayout) transitionFrame.getParent()).removeView(transitionFrame);
            }
            transitionFrame = null;
        }
        if (transitionBitmap != null) {
            transitionBitmap.recycle();
            transitionBitmap = null;
        }
    }

    @JavascriptInterface
    public void setPlaybackMuted(boolean muted) {
        activity.runOnUiThread(() -> {
            // The player's own volume and the retry's state follow the page too, not only the
            // system volume.
            currentMuted = muted;
            setPlaybackMutedInternal(muted);
            player.setVolume(muted ? 0f : 1f);
        });
    }

    private void scheduleProgress(long generation) {
        if (progressTask != null) handler.removeCallbacks(progressTask);
        progressTask = () -> {
            // Stops after a newer play or hide, during a fade-out, or once the item is cleared.
            if (generation != playGeneration || fadingOut || player.getMediaItemCount() == 0) return;
            // Values are clamped at 0 because ExoPlayer reports a negative C.TIME_UNSET while the
            // duration is unknown.
            event(
                    "progress",
                    "{\"position\":"
                            + Math.max(0, player.getCurrentPosition())
                            + ",\"duration\":"
                            + Math.max(0, player.getDuration())
                            + "}");
            // Reposts every 2 seconds until playback ends; an ended item gets one last tick.
            if (player.getPlaybackState() != Player.STATE_ENDED) scheduleProgress(generation);
        };
        handler.postDelayed(progressTask, 2_000);
    }

    private void scheduleFirstFrameTimeout(long generation) {
        // A retry schedules its own timeout, so the one for the earlier attempt stands down.
        final int attempt = playbackErrorRetries;
        handler.postDelayed(
                () -> {
                    // Fails or retries only if this same attempt has shown no frame after 10
                    // seconds.
                    if (generation != playGeneration || attempt != playbackErrorRetries || firstFrame) return;
                    failOrRetry("VIDEO_FIRST_FRAME_TIMEOUT");
                },
                10_000);
    }

    private void failOrRetry(String reason) {
        // A second failure, or a failure with no source, hides the video and reports the reason.
        if (playbackErrorRetries >= 1 || currentSource.isEmpty()) {
            hideInternal();
            event("error", reason);
            return;
        }
        playbackErrorRetries++;
        firstFrame = false;
        prematureEndRetries = 0;
        // The generation is not bumped, so the retry's callbacks stay valid, while a play or hide
        // during the 700 ms gap cancels the retry.
        final long generation = playGeneration;
        try {
            player.stop();
            player.clearMediaItems();
        } catch (Exception ignored) { }
        handler.postDelayed(
                () -> {
                    if (generation != playGeneration) return;
                    try {
                        video.setAlpha(0f);
                        video.setVisibility(View.VISIBLE);
                        setPlaybackMutedInternal(currentMuted);
                        player.setVolume(currentMuted ? 0f : 1f);
                        player.setMediaItem(MediaItem.fromUri(currentSource));
                        player.prepare();
                        player.play();
                        scheduleFirstFrameTimeout(generation);
                        scheduleProgress(generation);
                    } catch (Exception e) {
                        hideInternal();
                        event("error", e.getClass().getSimpleName());
                    }
                },
                700);
    }

    private void setPlaybackMutedInternal(boolean muted) {
        if (audio == null) return;
        try {
            if (muted) {
                // The volume is saved only on the first mute, so repeated mutes keep the original
                // level rather than 0.
                if (!mutedByApp) savedMusicVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                // Zera também o volume, caso o ADJUST_MUTE seja ignorado.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                mutedByApp = true;
            } else if (mutedByApp) {
                int restored = savedMusicVolume >= 0
                        ? savedMusicVolume
                        : Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, restored, 0);
                mutedByApp = false;
                savedMusicVolume = -1;
            }
        } catch (Exception ignored) { }
    }

    private void hideInternal() {
        // Error paths call this before event, so the event captures the new generation and is
        // still delivered.
        playGeneration++;
        fadingOut = false;
        firstFrame = false;
        video.animate().cancel();
        clearTransitionFrame();
        try {
            player.stop();
            player.clearMediaItems();
        } catch (Exception ignored) { }
        video.setAlpha(0f);
    }

    // Memória PSS do processo, em KB.
    @JavascriptInterface
    public long processPssKb() {
        return Debug.getPss();
    }

    // Pede à Activity que recrie o player para liberar memória.
    @JavascriptInterface
    public boolean recyclePlayer() {
        return ((MainActivity) activity).recreatePlayerForMemory();
    }

    private void event(String type, String value) {
        final long generation = playGeneration;
        // Backslashes are escaped before quotes so the added escapes are not doubled, keeping the
        // value inside the single-quoted literal.
        final String safeValue = value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'");
        // Runs on the UI thread. Events from an item replaced or hidden after the event was raised
        // are dropped there.
        web.post(() -> {
            if (generation != playGeneration) return;
            web.evaluateJavascript(
                    "window.InvistaNativeVideoEvent&&window.InvistaNativeVideoEvent('"
                            + type
                            + "','"
                            + safeValue
                            + "')",
                    null);
        });
    }

    void resume() {
        activity.runOnUiThread(() -> {
            // Only restarts an item that is loaded but not playing.
            if (player.getMediaItemCount() > 0 && !player.isPlaying()) player.play();
        });
    }

    void close() {
        activity.runOnUiThread(() -> {
            // Pending callbacks go first, then the app's mute is undone, and the player is
            // released last, after which this bridge cannot play again.
            handler.removeCallbacksAndMessages(null);
            hideInternal();
            setPlaybackMutedInternal(false);
            player.release();
        });
    }
}
