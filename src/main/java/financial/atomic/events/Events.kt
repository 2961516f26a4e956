package financial.atomic.events

import android.webkit.JavascriptInterface
import financial.atomic.transact.Transact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Exposed to the pages as TransactEvents: a page script calls
 * `TransactEvents.emit('<event value>', '<json string>')`.
 *
 * @param transact the Transact object
 */
internal class Events(val transact: Transact) {
    // One message at a time, so each reaches the handlers in the order the page sent it.
    private val inOrder = Dispatchers.Default.limitedParallelism(1)

    /**
     * Emits the event on Transact off the JavaScript thread; a type that is no known event value is
     * dropped.
     */
    @JavascriptInterface
    fun emit(type: String, data: String) {
        val event = try {
            Transact.Event.byValue(type)
        } catch (e: IllegalArgumentException) {
            return
        }
        // The page's call returns at once; handlers run later on inOrder.
        transact._scope.launch(inOrder) {
            // data must be JSON object text; other text throws here, inside the coroutine, not to
            // the page.
            transact.emit(event, JSONObject(data))
        }
    }
}
