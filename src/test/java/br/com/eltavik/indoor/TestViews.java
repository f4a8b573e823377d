/*
 * Test helpers that find views in an activity's window by type or exact text, searching depth
 * first from the decor view, and call a WebView's registered JavaScript bridge object by method
 * name through reflection, as page script would.
 */
package br.com.eltavik.indoor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.function.Predicate;

final class TestViews {
    static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // A miss gives null from the search, and type.cast(null) returns null, so callers get null
        // rather than an exception.
        return type.cast(find(view, type::isInstance));
    }

    static View withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    static View withText(View view, String text) {
        // contentEquals compares characters only, so styled text with the same characters still
        // matches.
        return find(view, candidate -> candidate instanceof TextView && text.contentEquals(((TextView) candidate).getText()));
    }

    /** The first view, depth first, that matches. */
    private static View find(View view, Predicate<View> matches) {
        // A parent is tested before its children, so a matching group wins over matches inside it.
        if (matches.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), matches);
                if (found != null) return found;
            }
        return null;
    }

    /** Calls a bridge method by name, as the page's JavaScript does. */
    static Object js(WebView player, String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(player).getJavascriptInterface(bridge);
        for (Method candidate : target.getClass().getDeclaredMethods())
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                // Needed so methods of non-public bridge classes can be invoked.
                candidate.setAccessible(true);
                return candidate.invoke(target, args);
            }
        // getDeclaredMethods skips inherited methods, so those also end here.
        throw new NoSuchMethodException(bridge + "." + method);
    }
}
