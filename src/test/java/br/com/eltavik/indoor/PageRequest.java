package br.com.eltavik.indoor;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/** A GET that the WebView engine hands to the page's client, as it does for each of its loads. */
final class PageRequest implements WebResourceRequest {
    private final Uri url;
    private final Map<String, String> headers = new HashMap<>();

    PageRequest(String url, String... headerPairs) {
        this.url = Uri.parse(url);
        for (int i = 0; i + 1 < headerPairs.length; i += 2) headers.put(headerPairs[i], headerPairs[i + 1]);
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
