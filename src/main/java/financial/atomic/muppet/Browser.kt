package financial.atomic.muppet

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * Holds the WebView of every page in one container view; the page added last lies on top.
 */
class Browser(context: Context) {
    private val container = FrameLayout(context)

    fun view(): View = container

    /**
     * Off the main thread addView is posted, so the Page may return before its view is attached.
     */
    fun newPage(view: WebView): Page = Page(view).also { it.ui { container.addView(view) } }
}
