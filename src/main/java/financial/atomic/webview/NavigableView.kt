package financial.atomic.webview

import android.view.KeyEvent
import android.webkit.WebView
import financial.atomic.transact.Transact

/**
 * A thin [WebView] subclass that adds explicit navigation control and key handling.
 *
 * - Handles the BACK and FORWARD keys when history exists in that direction.
 * - [navigable] lets callers disable back/forward navigation.
 */
internal class NavigableView(val transact: Transact) : WebView(transact.context) {
    /**
     * Controls whether user-initiated back/forward navigation is allowed.
     * When `false`, the view still consumes keys when history exists, but will not navigate.
     */
    var navigable = true

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (canGoBack()) {
                    // When navigation is off, Back is still consumed while history exists, so the
                    // host activity does not receive it.
                    if (navigable) {
                        goBack()
                    }
                    true
                } else {
                    // With no history, Back goes to default handling and can reach the host.
                    super.onKeyDown(keyCode, event)
                }
            }
            KeyEvent.KEYCODE_FORWARD -> {
                if (canGoForward()) {
                    // Forward follows the same rule: it is consumed but ignored when navigation is
                    // off.
                    if (navigable) {
                        goForward()
                    }
                    true
                } else {
                    super.onKeyDown(keyCode, event)
                }
            }
            else -> {
                super.onKeyDown(keyCode, event)
            }
        }
    }
}
