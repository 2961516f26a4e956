/*
 * Forwards a non-null JSON payload from an emitter event to transact, dispatched under the
 * INTERCEPTED_REQUEST event name; null data sends nothing.
 */
package financial.atomic.events

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact
import org.json.JSONObject

internal class InterceptedRequestHandler(private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let {
            transact.dispatchEvent(Transact.Event.INTERCEPTED_REQUEST.value, data = it)
        }
    }
}
