/*
 * Device-admin receiver for the app. The static helpers build its component name and report
 * whether that admin is currently active. onDisableRequested supplies the warning text Android
 * shows before the user can turn it off.
 */
package br.com.eltavik.indoor;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class TvAdmin extends DeviceAdminReceiver {

    static ComponentName component(Context context) {
        return new ComponentName(context, TvAdmin.class);
    }

    static boolean active(Context context) {
        try {
            DevicePolicyManager policy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // A missing policy service, or any exception, is reported as not active rather than
            // propagated.
            return policy != null && policy.isAdminActive(component(context));
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return "Sem esta permissão a INVISTA TV não consegue trazer a TV de volta para a programação sozinha.";
    }
}
