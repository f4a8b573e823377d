/*
 * Lets the page trigger a self-update of this app. beginUpdate validates its arguments, obtains
 * the install-unknown-apps permission, and deduplicates by update id. It then queues install on a
 * single worker thread. install downloads the APK with a bearer token and checks its size,
 * SHA-256, package name and higher versionCode. It then streams the file into a PackageInstaller
 * session whose result broadcast reaches UpdateReceiver. Progress is shared through the
 * "invista-update" preferences keys id, status, message and updatedAt, which status() reads back.
 */
package br.com.eltavik.indoor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdaterBridge {
    private final MainActivity activity;
    private final Context context;
    private final String baseUrl;
    /**
     * A single thread runs queued install tasks one after another, never in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    UpdaterBridge(MainActivity activity, String serverBase) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.baseUrl = serverBase;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("invista-update", Context.MODE_PRIVATE);
    }

    /**
     * Writes all four keys in one apply, so id always names the update that last reported, which
     * is what UpdateReceiver compares against.
     */
    private void state(String id, String status, String message) {
        prefs().edit()
            .putString("id", id)
            .putString("status", status)
            .putString("message", message)
            .putLong("updatedAt", System.currentTimeMillis())
            .apply();
    }

    @JavascriptInterface
    public String status() {
        // Missing keys come back as empty strings, and updatedAt is not included.
        JSONObject json = new JSONObject();

        try {
            json.put("id", prefs().getString("id", ""));
            json.put("status", prefs().getString("status", ""));
            json.put("message", prefs().getString("message", ""));
        } catch (Exception ignored) {
        }

        return json.toString();
    }

    @JavascriptInterface
    public synchronized String beginUpdate(String id, String bearer, String expectedSha256) {
        // Requires lowercase hex of fixed lengths: 32 characters for the id, 48 for the token and
        // 64 for the digest, so uppercase input returns "invalid".
        if (id == null
            || !id.matches("[a-f0-9]{32}")
            || bearer == null
            || !bearer.matches("[a-f0-9]{48}")
            || expectedSha256 == null
            || !expectedSha256.matches("[a-f0-9]{64}")) {
            return "invalid";
        }

        String currentId = prefs().getString("id", "");
        String currentStatus = prefs().getString("status", "");
        long updatedAt = prefs().getLong("updatedAt", 0L);
        long now = System.currentTimeMillis();

        // On Android 8+ without install permission, the settings screen opens only on the first
        // call for an id; repeat calls while the status is permission_required just return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            if (!id.equals(currentId) || !currentStatus.equals("permission_required")) {
                state(id, "permission_required", "Autorize instalar apps desconhecidos para INVISTA TV TESTE e volte ao app");
                // Activities must be started from the UI thread; a failure to open settings is
                // stored as failed.
                activity.runOnUiThread(() -> {
                    try {
                        activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + context.getPackageName())
                        ));
                    } catch (Exception error) {
                        state(
                            id,
                            "failed",
                            "Abra as permissões de instalação do INVISTA TV TESTE: " + error.getMessage()
                        );
                    }
                });
            }

            return "permission_required";
        }

        // An id already recorded with any other status returns that status without restarting, so
        // retrying needs a new id.
        if (id.equals(currentId) && !currentStatus.equals("permission_required")) {
            return currentStatus;
        }

        // Busy only when a different id is downloading or installing and was written within 120 s;
        // for example, written 100 s ago gives busy, while 130 s ago counts as stale and the new
        // update proceeds.
        if (!id.equals(currentId)
            && (currentStatus.equals("downloading") || currentStatus.equals("installing"))
            && now - updatedAt < 120_000) {
            return "busy";
        }

        // State is stored before queuing, so status() and the guards above see "downloading"
        // immediately.
        state(id, "downloading", "Baixando atualização assinada");
        worker.execute(() -> install(id, bearer, expectedSha256));
        return "downloading";
    }

    private void install(String id, String bearer, String expectedSha256) {
        // A per-id file name keeps different updates from sharing a cache file.
        File apk = new File(context.getCacheDir(), "invista-update-" + id + ".apk");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(baseUrl + "/api/device/update-apk").openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // With redirects off, a 3xx response is not followed and fails the HTTP_OK check
            // below.
            connection.setInstanceFollowRedirects(false);

            int response = connection.getResponseCode();

            if (response != HttpURLConnection.HTTP_OK) {
                throw new Exception("Servidor recusou o download");
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long size = 0;

            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                int count;

                while ((count = input.read(buffer)) != -1) {
                    size += count;
                    // The limit is 52,428,800 bytes and is checked before each chunk is written;
                    // exceeding it aborts, and finally deletes the partial file.
                    if (size > 50L * 1024 * 1024) {
                        throw new Exception("APK acima de 50 MB");
                    }
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }

                // Forces the bytes to disk before the file is reread for the archive check and the
                // session copy.
                output.getFD().sync();
            }

            if (size == 0) {
                throw new Exception("APK vazio");
            }

            StringBuilder actualDigest = new StringBuilder();

            for (byte b : digest.digest()) {
                // Two lowercase hex digits per byte (0x0A becomes "0a"), matching the lowercase
                // format required of expectedSha256.
                actualDigest.append(String.format("%02x", b & 0xff));
            }

            if (!expectedSha256.equals(actualDigest.toString())) {
                throw new Exception("Assinatura de arquivo diferente da versão anunciada");
            }

            PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            PackageInfo current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // The versionCode must be strictly greater, so reinstalling the same version is
            // rejected.
            if (archive == null
                || !context.getPackageName().equals(archive.packageName)
                || archive.versionCode <= current.versionCode) {
                throw new Exception("Versão ou aplicativo incorreto");
            }

            state(id, "installing", "Preparando instalador do Android");

            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            // The same size is passed to openWrite below, so the session expects exactly the
            // verified file length.
            params.setSize(size);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12+ the user must confirm, which makes UpdateReceiver get
                // STATUS_PENDING_USER_ACTION and open the prompt.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            }

            int sessionId = installer.createSession(params);

            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // Streams must be closed before the session is committed.
                try (InputStream input = new FileInputStream(apk);
                    OutputStream output = session.openWrite("base.apk", 0, size)) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;

                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }

                    session.fsync(output);
                } catch (Exception writeError) {
                    // A failed write leaves no staged session behind.
                    session.abandon();
                    throw writeError;
                }

                Intent callback = new Intent(context, UpdateReceiver.class)
                    .setAction("br.com.eltavik.indoor.UPDATE_RESULT")
                    .putExtra("commandId", id);
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
                // The installer adds status extras to this intent, so it is mutable on Android
                // 12+; the id hash as request code keeps different ids from sharing one
                // PendingIntent.
                PendingIntent result = PendingIntent.getBroadcast(context, id.hashCode(), callback, flags);
                // commit returns at once; the status stays "installing" until UpdateReceiver
                // records the result.
                session.commit(result.getIntentSender());
            }
        } catch (Exception error) {
            // Every failure, including a digest or version mismatch, is stored as failed with its
            // message, or a generic text when the message is null.
            state(id, "failed", error.getMessage() == null ? "Falha ao atualizar" : error.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            // The cached APK is deleted on every path; after commit, the session holds its own
            // copy.
            apk.delete();
        }
    }

    void close() {
        // Stops accepting new tasks, while an install already running is allowed to finish.
        worker.shutdown();
    }
}
