/*
 * Receives the PackageInstaller session result for a self-update committed by UpdaterBridge. It
 * records the outcome in the same preferences file that UpdaterBridge.status reads. A broadcast is
 * handled only when its commandId matches the stored id, so a stale session cannot overwrite a
 * newer update's state. A pending-user-action result launches the system confirmation screen.
 * Success stores "installed", and every other code stores "failed".
 */
package br.com.eltavik.indoor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("commandId");

        if (id == null) {
            return;
        }

        // The file name must match UpdaterBridge.prefs, or the id check and the status written
        // here would not line up.
        SharedPreferences prefs = context.getSharedPreferences("invista-update", Context.MODE_PRIVATE);

        if (!id.equals(prefs.getString("id", ""))) {
            return;
        }

        // A missing status extra defaults to failure, so it falls through to the final failed
        // branch.
        int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);

        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android 13+ uses the typed getParcelableExtra, and older releases use the untyped
            // form.
            Intent confirmation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                : intent.getParcelableExtra(Intent.EXTRA_INTENT);

            if (confirmation == null) {
                prefs.edit().putString("status", "failed").putString("message", "Instalador não abriu").apply();
                return;
            }

            try {
                prefs.edit()
                    .putString("status", "confirmation")
                    .putString("message", "Confirme a instalação na TV")
                    .apply();

                // NEW_TASK is needed because a receiver context is not an activity.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirmation);
            } catch (Exception error) {
                // If the confirmation screen cannot be started, the exception text is appended to
                // the stored message.
                prefs.edit()
                    .putString("status", "failed")
                    .putString("message", "Permita a instalação de apps desconhecidos na TV: " + error.getMessage())
                    .apply();
            }

            return;
        }

        if (code == PackageInstaller.STATUS_SUCCESS) {
            prefs.edit()
                .putString("status", "installed")
                .putString("message", "Instalação concluída; abra o app para confirmar a versão")
                .apply();
            return;
        }

        // These writes leave updatedAt untouched, so the busy window in beginUpdate still counts
        // from the last UpdaterBridge state write.
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        prefs.edit()
            .putString("status", "failed")
            .putString("message", message == null ? "Instalação recusada na TV" : message)
            .apply();
    }
}
