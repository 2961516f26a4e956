/*
 * Forwards a non-null JSON payload from an emitter event to transact, dispatched under the
 * EVALUATE_RESPONSE event name; null data sends nothing.
 */
package financial.atomic.events

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact
import org.json.JSONObject

internal class EvaluateResponseHandler(private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let {
            transact.dispatchEvent(Transact.Event.EVALUATE_RESPONSE.value, data = it)
        }
    }
}
