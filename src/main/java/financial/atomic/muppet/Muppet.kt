/*
 * Applies process-wide WebView settings on construction and creates Browser objects with its
 * Context.
 */
package financial.atomic.muppet

import android.content.Context
import android.os.Build
import android.webkit.WebView

class Muppet(val context: Context, dataDirectorySuffix: String? = null, debug: Boolean = false) {
    init {
        WebView.setWebContentsDebuggingEnabled(debug)
        // Setting the suffix needs Android P or later and must happen before any WebView is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && dataDirectorySuffix != null) try {
            WebView.setDataDirectorySuffix(dataDirectorySuffix)
        } catch (e: IllegalStateException) {
            // Ignored when WebView has already been initialised
        }
    }
    fun launch(): Browser = Browser(context)
}
