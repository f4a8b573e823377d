/*
 * Runs a foreground media-playback service that keeps the signage player alive and carries out
 * server commands. After each start command, a single-thread watchdog polls the server's wake
 * endpoint: first after 10 seconds, then 30 seconds after each poll ends. Each poll reports HDMI,
 * admin and screen state and acts on the JSON reply, which can mirror a PIN hash, lock and rewake
 * the TV, request admin rights, or leave maintenance and force the player open. Screen-on
 * broadcasts, task removal and sticky restarts schedule an alarm that reopens MainActivity unless
 * maintenance or unpairing blocks it. A real HDMI state change queues one extra poll.
 */
package br.com.eltavik.indoor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class KeepAliveService extends Service {
    private static final String CHANNEL = "invista-playback";
    private static final int NOTIFICATION_ID = 4021;
    /**
     * Created by startWatchdog and set back to null in onDestroy. While it is null, no polling
     * runs and HDMI changes queue nothing.
     */
    private ScheduledExecutorService watchdog;
    // -1 = desconhecido até a 1ª leitura real das saídas de áudio.
    static volatile int hdmiState = -1;

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Builds a low-importance ongoing notification that reopens MainActivity when tapped. It
     * promotes the service to the foreground before registering the screen-on and HDMI receivers.
     */
    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "INVISTA TV em reprodução", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Mantém a programação da tela ativa");
            manager.createNotificationChannel(channel);
        }
        PendingIntent activity = PendingIntent.getActivity(
                this, NOTIFICATION_ID,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // The icon is looked up by name at run time. getIdentifier returns 0 when no such drawable
        // exists, and the platform play icon is used instead.
        int brandIcon = getResources().getIdentifier("brand_icon", "drawable", getPackageName());
        Notification notification = builder
                .setSmallIcon(brandIcon == 0 ? android.R.drawable.ic_media_play : brandIcon)
                .setContentTitle("INVISTA TV")
                .setContentText("Programação em execução")
                .setContentIntent(activity)
                .setOngoing(true)
                .build();
        // A partir da API 29 o serviço em primeiro plano declara o tipo de reprodução de mídia.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
            startForeground(NOTIFICATION_ID, notification);
        // A failed registration is ignored, and the service keeps running without that trigger.
        try {
            registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        } catch (Exception ignored) { }
        // Monitor de saída de áudio HDMI: a primeira notificação é só
        // referência; as seguintes só agem numa mudança real de estado.
        try {
            registerReceiver(hdmiReceiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        } catch (Exception ignored) { }
    }

    private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Each screen-on asks for a reopen 3 seconds later, still subject to the maintenance
            // and unpairing checks in scheduleReopen.
            scheduleReopen(3000L);
        }
    };

    // A primeira leitura (hdmiState ainda -1) não dispara nada; uma troca
    // real de estado consulta o servidor na hora.
    private final BroadcastReceiver hdmiReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
            // Only 0 (unplugged) and 1 (plugged) are accepted; a missing extra yields -1 and is
            // dropped.
            if (state != 0 && state != 1) return;
            // Example: -1 then 1 queues no poll; 1 then 0 queues one; 0 then 0 queues none.
            boolean changed = hdmiState != -1 && hdmiState != state;
            hdmiState = state;
            // The poll is handed to the watchdog thread, so the blocking network call in
            // checkServer stays off the main thread.
            if (changed && watchdog != null) watchdog.execute(KeepAliveService.this::checkServer);
        }
    };

    /**
     * Com o admin ativo, bloqueia a tela (desligando a TV) e, 8 s depois,
     * acende a tela e agenda a reabertura do player.
     */
    private void pullTv() {
        // lockNow requires active device admin, so without it nothing happens. If locking throws,
        // the wake-up is not scheduled either.
        if (!TvAdmin.active(this)) return;
        try {
            DevicePolicyManager policy =
                    (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (policy != null) policy.lockNow();
        } catch (Exception ignored) { return; }
        // Posted to the main looper, so wakeUp runs 8 seconds later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(this::wakeUp, 8000L);
    }

    /** Acende a tela por 5 s (WakeLock) e agenda a reabertura do player. */
    private void wakeUp() {
        try {
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The lock times out after 5 seconds, and ON_AFTER_RELEASE keeps the screen on briefly
            // after that release.
            if (power != null) power.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    "invista:pulltv").acquire(5_000L);
        } catch (Exception ignored) { }
        scheduleReopen(2000L);
    }

    private void scheduleReopen(long delayMs) {
        SharedPreferences prefs = getSharedPreferences(
                "invista-config", MODE_PRIVATE);
        // Only the normal preference store is read for maintenance here.
        if (prefs.getBoolean("maintenance", false)) return;
        // Depois do desemparelhamento da loja o player não é reaberto.
        if (MainActivity.storeUnpaired(this)) return;
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) return;
        // Request code NOTIFICATION_ID + 1 keeps this pending intent apart from the
        // notification's. A second call before the alarm fires therefore just moves the single
        // alarm to the new time.
        PendingIntent activity = PendingIntent.getActivity(
                this, NOTIFICATION_ID + 1,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An elapsed-realtime wakeup alarm that is allowed while idle can fire in Doze. The delay
        // counts from the call, so 15_000 means 15 seconds later.
        alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs, activity);
    }

    private void startWatchdog() {
        // Repeated onStartCommand calls reuse the existing executor, so each service instance has
        // one schedule.
        if (watchdog != null) return;
        watchdog = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, polls never overlap, even a slow one of up to about 20 seconds with
        // both timeouts. The single thread also serializes the extra polls queued by hdmiReceiver.
        watchdog.scheduleWithFixedDelay(this::checkServer, 10, 30, TimeUnit.SECONDS);
    }

    private void checkServer() {
        try {
            SharedPreferences prefs = getSharedPreferences(
                    "invista-config", MODE_PRIVATE);
            String server = prefs.getString("server", "");
            String token = prefs.getString("deviceToken", "");
            // The token must be exactly 48 lowercase hex characters; an empty or uppercase token
            // silently skips the poll.
            if (server.isEmpty() || !token.matches("[a-f0-9]{48}")) return;
            // Relata estado do HDMI, do admin e, se apagada, da tela.
            String query = "?hdmi=" + hdmiState + "&admin=" + (TvAdmin.active(this) ? 1 : 0)
                    + (MainActivity.screenOn(this) ? "" : "&screen=off");
            // Example: HDMI plugged, admin active and screen off give ?hdmi=1&admin=1&screen=off;
            // with the screen on, the last part is left out.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    server + "/api/device/wake" + query).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // Any status other than 200 ends the poll without reading a body, leaving local state
            // unchanged.
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Chunks are appended until end of stream, so replies longer than the 4096-byte
                // buffer are kept whole.
                for (int read; (read = stream.read(buffer)) > 0; ) {
                    body.write(buffer, 0, read);
                }
            }
            connection.disconnect();
            // Decoded once as a whole, so a character split across two reads stays intact.
            JSONObject command = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // Espelha o hash do PIN enviado pelo servidor.
            String pinHash = command.optString("pinHash", "");
            // A reply without pinHash yields the empty string and so clears the stored hash. The
            // write happens only when the value differs.
            if (!pinHash.equals(prefs.getString("pinHash", ""))) {
                prefs.edit().putString("pinHash", pinHash).apply();
            }
            // Painel pediu desligamento da TV.
            if (command.optBoolean("cec", false)) {
                // Posted so pullTv, and the wakeUp it schedules, run on the main thread rather
                // than the watchdog thread.
                new Handler(Looper.getMainLooper()).post(this::pullTv);
            }
            // Painel pediu ativação do admin: abre a Activity para solicitá-la.
            if (command.optBoolean("askAdmin", false) && !TvAdmin.active(this)) {
                startActivity(new Intent(this, MainActivity.class)
                        .putExtra("askAdmin", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
            // Painel pediu abertura: sai da manutenção nos dois armazenamentos
            // e abre o player.
            if (command.optBoolean("open", false)) {
                // commit writes synchronously, so both stores already show maintenance off when
                // the activity starts with forceOpen.
                prefs.edit()
                        .putBoolean("maintenance", false)
                        .putLong("maintenanceSince", 0L)
                        .commit();
                createDeviceProtectedStorageContext()
                        .getSharedPreferences("invista-config", MODE_PRIVATE)
                        .edit()
                        .putBoolean("maintenance", false)
                        .putLong("maintenanceSince", 0L)
                        .commit();
                startActivity(new Intent(this, MainActivity.class)
                        .putExtra("forceOpen", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        } catch (Exception ignored) { }
    }

    /**
     * Removing the task from recents schedules a reopen 15 seconds later.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        scheduleReopen(15_000L);
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // unregisterReceiver throws for a receiver whose registration failed in onCreate, so each
        // call is guarded separately.
        try { unregisterReceiver(screenOnReceiver); } catch (Exception ignored) { }
        try { unregisterReceiver(hdmiReceiver); } catch (Exception ignored) { }
        // shutdownNow interrupts an in-flight poll. Clearing the field stops hdmiReceiver from
        // submitting to a terminated executor.
        if (watchdog != null) watchdog.shutdownNow();
        watchdog = null;
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startWatchdog();
        // A null intent marks a sticky restart after the process died, so the player is reopened
        // 15 seconds later as well.
        if (intent == null) scheduleReopen(15_000L);
        // START_STICKY: o sistema recria o serviço se o processo morrer.
        return START_STICKY;
    }
}
