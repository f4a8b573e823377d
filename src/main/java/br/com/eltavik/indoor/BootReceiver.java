/*
 * Reopens the player activity after a broadcast, but only when setup allows it. Maintenance must
 * be off in both the device-protected and the normal preference store, one of them must hold a
 * server address, and MainActivity.storeUnpaired must report false. It then starts MainActivity at
 * once and also sets an alarm that sends the same launch intent 12 seconds later.
 */
package br.com.eltavik.indoor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BootReceiver extends BroadcastReceiver {
    private static final String PREFS = "invista-config";
    private static final int START_REQUEST = 4011;

    /**
     * Device-protected storage, which Android can read before the first unlock, is checked first.
     * Either store flagging maintenance vetoes the launch. The normal store's server is read only
     * when the device-protected value is empty.
     */
    private boolean configured(Context context) {
        // Em manutenção o player não é reaberto no boot.
        if (context.createDeviceProtectedStorageContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("maintenance", false)) return false;
        if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("maintenance", false)) return false;
        String server = context.createDeviceProtectedStorageContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("server", "");
        if (server.isEmpty()) server = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("server", "");
        return !server.isEmpty();
    }

    private Intent launchIntent(Context context) {
        return new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private void scheduleFallback(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) return;
        // A fixed request code with FLAG_UPDATE_CURRENT makes repeated broadcasts replace one
        // pending alarm instead of stacking several.
        PendingIntent intent = PendingIntent.getActivity(
                context,
                START_REQUEST,
                launchIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 12000, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !configured(context) || MainActivity.storeUnpaired(context)) return;

        try {
            // A failed direct launch is swallowed, so the fallback alarm is still scheduled.
            context.startActivity(launchIntent(context));
        } catch (Exception ignored) { }
        // Alarme de reserva: tenta abrir o player de novo 12 s depois.
        scheduleFallback(context);
    }
}
