/*
 * Downloads media files from a base URL into app-private storage and serves them, plus the player
 * page, back to a WebView. Page JavaScript calls ready, enqueue, stats, clearMediaCache and
 * takeError with JSON arrays of entries holding kind, id, sha256, url and mime. enqueue schedules
 * downloads on one shared single-thread worker, and a static set of queued ids prevents duplicate
 * jobs and blocks clearing while work is pending. download streams into a partial temp file,
 * checks size and SHA-256, renames it into place, then writes .sha and .mime side files that has()
 * and intercept() read back. intercept answers same-origin WebView requests for /player and for
 * /media/<id> with single byte-range support, and failures are kept in lastError until takeError
 * hands them over.
 */
package br.com.eltavik.indoor;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class CacheBridge {
    /**
     * One worker thread shared by all instances, so downloads run one at a time in submission
     * order.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Ids currently scheduled or downloading, shared by every instance and guarded by
     * synchronizing on the set itself.
     */
    private static final Set<String> queued = new HashSet<>();
    private final Context context;
    private final String baseUrl;
    private final File mediaDir;
    /**
     * Most recent failure message, written under the instance lock and cleared by takeError.
     */
    private String lastError = "";

    CacheBridge(Context context, String baseUrl) {
        this.context = context.getApplicationContext();
        this.baseUrl = baseUrl;
        mediaDir = new File(context.getFilesDir(), "saved-media");
        mediaDir.mkdirs();
        // Leftover partial files are deleted only when nothing is queued in this process, so a
        // second instance never removes the temp file of a running download.
        synchronized (queued) {
            if (queued.isEmpty()) {
                File[] files = mediaDir.listFiles();
                if (files != null)
                    for (File file : files)
                        if (file.getName().contains(".partial")) file.delete();
            }
        }
    }

    /**
     * Ids must be exactly 32 lowercase hex characters, which also keeps them plain file names
     * inside mediaDir with no path separators.
     */
    private boolean validId(String id) {
        return id != null && id.matches("[a-f0-9]{32}");
    }

    /**
     * An empty hash is allowed and means no checksum is checked; otherwise it must be a
     * 64-character lowercase hex SHA-256.
     */
    private boolean validHash(String hash) {
        return hash != null && (hash.isEmpty() || hash.matches("[a-f0-9]{64}"));
    }

    private File file(String id) {
        return new File(mediaDir, id);
    }

    private File playerCopy() {
        return new File(context.getFilesDir(), "player-ultimo.html");
    }

    /**
     * Writes and syncs a .tmp file, then renames it over the saved copy so a reader never sees a
     * half-written page; on a write error the temp file is dropped and the old copy stays.
     */
    private void savePlayerCopy(byte[] bytes) {
        File temp = new File(context.getFilesDir(), "player-ultimo.html.tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(bytes);
            output.getFD().sync();
        } catch (Exception error) {
            temp.delete();
            return;
        }
        if (!temp.renameTo(playerCopy())) temp.delete();
    }

    String playableUrl(String id, String fallback) {
        if (validId(id) && file(id).isFile()) return Uri.fromFile(file(id)).toString();
        return fallback != null && fallback.startsWith("/media/") ? baseUrl + fallback : fallback;
    }

    /**
     * A file counts as cached only when it exists and is non-empty and, for a non-empty hash, when
     * the first 64 bytes of its .sha side file equal that hash. An empty hash skips the side file
     * entirely.
     */
    private boolean has(String id, String hash) {
        if (!validId(id) || !validHash(hash)) return false;
        File data = file(id), metadata = new File(mediaDir, id + ".sha");
        if (!data.isFile() || data.length() == 0) return false;
        if (hash.isEmpty()) return true;
        try (FileInputStream input = new FileInputStream(metadata)) {
            byte[] bytes = new byte[64];
            return input.read(bytes) == 64 && hash.equals(new String(bytes,
                    java.nio.charset.StandardCharsets.US_ASCII));
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * True only when every entry of kind file (a missing kind defaults to file) passes has(); an
     * empty array gives true, and bad JSON or a malformed entry gives false.
     */
    @JavascriptInterface
    public boolean ready(String json) {
        try {
            JSONArray files = new JSONArray(json);
            for (int i = 0; i < files.length(); i++) {
                JSONObject object = files.getJSONObject(i);
                if ("file".equals(object.optString("kind", "file")) &&
                        !has(object.optString("id"), object.optString("sha256", "")))
                    return false;
            }
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Entries are skipped when not files, when id or hash is malformed, when url is not exactly
     * /media/<id>, or when already cached. A parse error ends the loop silently, keeping entries
     * queued before it.
     */
    @JavascriptInterface
    public void enqueue(String json) {
        try {
            JSONArray files = new JSONArray(json);
            for (int i = 0; i < files.length(); i++) {
                JSONObject object = files.getJSONObject(i);
                if (!"file".equals(object.optString("kind", "file"))) continue;
                String id = object.optString("id"), sha = object.optString("sha256", "");
                String url = object.optString("url", ""), mime = object.optString("mime", "application/octet-stream");
                if (!validId(id) || !validHash(sha) || !url.equals("/media/" + id) ||
                        has(id, sha)) continue;
                synchronized (queued) {
                    // add returns false for an id already queued, so the same id is never
                    // scheduled twice at once.
                    if (!queued.add(id)) continue;
                }
                // The finally removes the id even when download fails, so a later enqueue can
                // retry and clearMediaCache is not blocked indefinitely.
                worker.execute(() -> {
                    try {
                        download(id, sha, url, mime);
                    } finally {
                        synchronized (queued) {
                            queued.remove(id);
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public synchronized String takeError() {
        String value = lastError;
        lastError = "";
        return value;
    }

    /**
     * Returns the app's versionName, or a fixed fallback string when the lookup throws.
     */
    @JavascriptInterface
    public String version() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception error) {
            return "desconhecida";
        }
    }

    /**
     * Counts file entries and how many are cached, and sums sizes only of stored files named by a
     * valid id, so .sha, .mime and partial files are excluded. Bad JSON yields "{}".
     */
    @JavascriptInterface
    public String stats(String json) {
        JSONObject result = new JSONObject();
        try {
            JSONArray files = new JSONArray(json);
            int total = 0, cached = 0;
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                if (!"file".equals(item.optString("kind", "file"))) continue;
                total++;
                if (has(item.optString("id"), item.optString("sha256", ""))) cached++;
            }
            long bytes = 0;
            File[] stored = mediaDir.listFiles();
            if (stored != null)
                for (File item : stored)
                    if (validId(item.getName()) && item.isFile()) bytes += item.length();
            result.put("manufacturer", Build.MANUFACTURER);
            result.put("model", Build.MODEL);
            result.put("android", Build.VERSION.RELEASE);
            result.put("freeBytes", mediaDir.getUsableSpace());
            result.put("cacheBytes", bytes);
            result.put("cached", cached);
            result.put("total", total);
        } catch (Exception error) {
            return "{}";
        }
        return result.toString();
    }

    @JavascriptInterface
    public boolean clearMediaCache() {
        // Holding the queue lock through the whole deletion stops enqueue from scheduling a
        // download meanwhile. Every regular file goes, side files included, and the loop stops at
        // the first failed delete, so some files may already be removed.
        synchronized (queued) {
            if (!queued.isEmpty()) {
                synchronized (this) {
                    lastError = "Aguarde os downloads terminarem antes de limpar o cache";
                }
                return false;
            }
            File[] files = mediaDir.listFiles();
            if (files == null) return true;
            for (File file : files) {
                if (!file.isFile()) continue;
                if (!file.delete()) {
                    synchronized (this) {
                        lastError = "Não foi possível remover " + file.getName();
                    }
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Runs on the worker thread. The nanoTime suffix keeps each temp name unique and contains
     * ".partial", which the constructor's cleanup matches.
     */
    private void download(String id, String sha, String path, String mime) {
        File temp = new File(mediaDir, id + ".partial-" + System.nanoTime());
        HttpURLConnection connection = null;
        File data = file(id), metadata = new File(mediaDir, id + ".sha");
        File mimeFile = new File(mediaDir, id + ".mime");
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(20000);
            // Redirects are not followed, so any 3xx reply fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 200) throw new Exception("Download recusado");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Caps a download at 250 MiB (262,144,000 bytes); a larger body aborts and the
                    // catch deletes the temp file.
                    if (total > 250L * 1024 * 1024) throw new Exception("Arquivo grande");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                output.getFD().sync();
            }
            if (total == 0) throw new Exception("Arquivo vazio");
            StringBuilder actual = new StringBuilder();
            // Hex-encodes the digest as 64 lowercase characters to match the validHash format,
            // e.g. byte 0x0A becomes "0a".
            for (byte item : digest.digest()) actual.append(String.format("%02x", item & 0xff));
            // When no expected hash was given, the content is accepted without comparison.
            if (!sha.isEmpty() && !sha.equals(actual.toString())) throw new Exception("Checksum inválido");
            // The existing data file is removed first so the rename does not run into an existing
            // target.
            if (data.exists() && !data.delete()) throw new Exception("Falha ao substituir cache");
            if (!temp.renameTo(data)) throw new Exception("Falha ao salvar cache");
            // The .sha file holds the expected hash, empty when none was given, for has() to
            // compare; the .mime file sets the response type in intercept().
            try (FileOutputStream output = new FileOutputStream(metadata)) {
                output.write(sha.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                output.getFD().sync();
            }
            try (FileOutputStream output = new FileOutputStream(mimeFile)) {
                output.write(mime.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                output.getFD().sync();
            }
        } catch (Exception error) {
            temp.delete();
            synchronized (this) {
                lastError = "Falha ao baixar mídia " + id + ": " + error.getMessage();
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returning null lets the WebView load the request itself. Ports are compared as parsed, so an
     * explicit default port does not match an omitted one, which parses as -1.
     */
    WebResourceResponse intercept(WebResourceRequest request) {
        Uri url = request.getUrl();
        Uri base = Uri.parse(baseUrl);
        if (!base.getScheme().equalsIgnoreCase(url.getScheme()) ||
                !base.getHost().equalsIgnoreCase(url.getHost()) || base.getPort() != url.getPort())
            return null;
        String path = url.getPath();
        // The packaged player is served only when the marker asset opens; otherwise opening throws
        // and control falls through to the network.
        if ("/player".equals(path)) {
            // Com o marcador de QA nos assets, serve o player empacotado no APK.
            try (InputStream flag = context.getAssets().open("qa-player.flag")) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
                        context.getAssets().open("player-v3.html"));
            } catch (Exception ignored) {
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(baseUrl + "/player").openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(6000);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
                if (connection.getResponseCode() != 200) throw new Exception("Player remoto indisponível");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Caps the remote player at 2 MiB (2,097,152 bytes) while reading.
                        if (output.size() + read > 2_097_152) throw new Exception("Player remoto muito grande");
                        output.write(buffer, 0, read);
                    }
                }
                // Bodies under 1000 bytes count as incomplete, and the saved copy must meet the
                // same minimum, so a truncated reply never replaces or stands in for a good page.
                if (output.size() < 1000) throw new Exception("Player remoto incompleto");
                // Each good fetch refreshes the saved copy used when the server cannot be reached.
                savePlayerCopy(output.toByteArray());
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
                        new ByteArrayInputStream(output.toByteArray()));
            } catch (Exception ignored) {
                // Sem player remoto, tenta a última cópia salva.
                try {
                    File copy = playerCopy();
                    if (copy.isFile() && copy.length() >= 1000) {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Cache-Control", "no-store");
                        return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
                                new FileInputStream(copy));
                    }
                } catch (Exception ignoredCopy) {
                }
                return null;
            } finally {
                // The body is already buffered in memory before the return, so disconnecting here
                // does not cut off the response.
                if (connection != null) connection.disconnect();
            }
        }
        // Only /media/ followed by a 32-character hex id is served from cache; substring(7) strips
        // the "/media/" prefix.
        if (path == null || !path.matches("/media/[a-f0-9]{32}")) return null;
        String id = path.substring(7);
        File source = file(id);
        if (!source.isFile()) return null;
        try {
            InputStream input = new FileInputStream(source);
            // Without a usable Range header the whole file is sent: start 0, end length - 1.
            long length = source.length(), start = 0, end = length - 1;
            String range = null;
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet())
                if ("range".equalsIgnoreCase(header.getKey())) range = header.getValue();
            // Only a single "bytes=start-" or "bytes=start-end" range is honored; suffix ranges
            // such as bytes=-500 or multiple ranges get the full file with status 200.
            boolean partial = range != null && range.matches("bytes=\\d+-\\d*");
            if (partial) {
                // With length 1000: "bytes=100-" gives start 100, end 999; "bytes=100-5000" clamps
                // end to 999; "bytes=1000-" has start >= length and returns null.
                String[] parts = range.substring(6).split("-", -1);
                start = Long.parseLong(parts[0]);
                if (!parts[1].isEmpty()) end = Math.min(end, Long.parseLong(parts[1]));
                if (start >= length || end < start) {
                    input.close();
                    return null;
                }
                // skip may skip fewer bytes than asked, so it loops until start bytes are passed.
                long skipped = 0;
                while (skipped < start) skipped += input.skip(start - skipped);
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Ranges", "bytes");
            // For start 100 and end 999 this is 900 bytes, sent with Content-Range "bytes
            // 100-999/1000".
            long responseLength = end - start + 1;
            headers.put("Content-Length", String.valueOf(responseLength));
            int status = partial ? 206 : 200;
            if (status == 206)
                headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
            String mime = "application/octet-stream";
            File mimeFile = new File(mediaDir, id + ".mime");
            // The mime side file is used only when under 100 bytes and read fully in one call;
            // otherwise the octet-stream default stays.
            if (mimeFile.isFile() && mimeFile.length() < 100)
                try (FileInputStream meta = new FileInputStream(mimeFile)) {
                    byte[] bytes = new byte[(int) mimeFile.length()];
                    if (meta.read(bytes) == bytes.length)
                        mime = new String(bytes, java.nio.charset.StandardCharsets.US_ASCII);
                }
            // The bounded wrapper stops after responseLength bytes, so a range response never
            // sends data past end.
            return new WebResourceResponse(mime, null, status,
                    status == 206 ? "Partial Content" : "OK", headers,
                    new BoundedInputStream(input, responseLength));
        } catch (Exception error) {
            return null;
        }
    }

    void close() {
    }

    /**
     * Caps reads at a fixed byte budget, returning -1 once it is spent even if the wrapped stream
     * has more.
     */
    private static final class BoundedInputStream extends FilterInputStream {
        private long remaining;

        BoundedInputStream(InputStream input, long remaining) {
            super(input);
            this.remaining = remaining;
        }

        @Override
        public int read() throws java.io.IOException {
            if (remaining <= 0) return -1;
            int result = super.read();
            if (result >= 0) remaining--;
            return result;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws java.io.IOException {
            if (remaining <= 0) return -1;
            // Each read is clamped to the remaining budget; the cast cannot overflow because the
            // minimum never exceeds length, which is an int.
            int result = super.read(buffer, offset, (int) Math.min(length, remaining));
            if (result > 0) remaining -= result;
            return result;
        }
    }
}
