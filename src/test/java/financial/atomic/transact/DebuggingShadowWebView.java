package financial.atomic.transact;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// Keeps what the app asks WebView for, which Robolectric's own shadow drops.
@Implements(WebView.class)
public class DebuggingShadowWebView extends ShadowWebView {
    /**
     * Null until the setter runs, so a missing call differs from false.
     */
    static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }
}
