/*
 * Reacts to two named page events before forwarding every event, including those without data,
 * through broadcastEvent. Starting authentication marks the view as not navigable, and continuing
 * from the welcome page clears history after the next load finishes.
 */
package financial.atomic.events

import financial.atomic.webview.NavigableView
import financial.atomic.muppet.Emitter
import financial.atomic.muppet.Page
import financial.atomic.transact.Transact

import org.json.JSONObject

/**
 * Handles the page event.
 *
 * @param transact the Transact object
 */
internal class PageEventHandler(val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        when (event.data?.optString("name")) {
            "Clicked Button To Start Authentication" -> {
                val view = transact.page.view() as NavigableView
                view.navigable = false
            }
            "Clicked Continue From Welcome Page" -> {
                // The handler runs once, at the next finished event, so history is cleared after
                // the new page has loaded.
                transact.page.once(Page.Event.finished) {
                    transact.page.clearHistory()
                }
            }
        }
        transact.broadcastEvent(event)
    }
}
