package financial.atomic.web

import android.view.KeyEvent
import android.webkit.WebView
import financial.atomic.transact.Transact
import kotlinx.coroutines.launch

/**
 * [WebView] bound to a [Transact] that handles the hardware Back and Forward keys.
 *
 * - Back navigates the history when possible; otherwise it dispatches an EXIT_AUTH
 *   event and shows the transact view again.
 * - Forward navigates forward when possible.
 */
internal class PageClient(val transact: Transact) : WebView(transact.context) {

    /**
     * Returning true consumes the key; false lets it go on to other handlers.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        return when(keyCode){
            KeyEvent.KEYCODE_BACK -> {
                if(canGoBack()) {
                    goBack()
                }else {
                    // With no history left, Back leaves auth: it dispatches EXIT_AUTH and then
                    // shows the transact view again.
                    transact._scope.launch {
                        transact.dispatchEvent(Transact.Event.EXIT_AUTH.value)
                        transact.show()
                    }
                }
                // Back is always consumed, so it never reaches the host activity.
                true
            }
            KeyEvent.KEYCODE_FORWARD -> {
               if(canGoForward()) {
                   goForward()
                   // Forward is consumed only when a step was taken.
                   true
               } else {
                   // Forward with no history falls through to WebView's default handling.
                   super.onKeyDown(keyCode, event)
               }
            }
            else -> {
                super.onKeyDown(keyCode, event)
            }
        }
    }
}
