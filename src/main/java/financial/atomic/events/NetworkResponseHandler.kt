/*
 * Forwards a non-null JSON payload from an emitter event to transact, dispatched under the
 * NETWORK_RESPONSE event name; null data sends nothing.
 */
package financial.atomic.events

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact
import org.json.JSONObject

internal class NetworkResponseHandler(private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let {
            transact.dispatchEvent(Transact.Event.NETWORK_RESPONSE.value, data = it)
        }
    }
}
