/*
 * Relays an emitter event's JSON payload to transact as an UPDATE_DOM_STATE dispatch; an event
 * whose data is null is dropped.
 */
package financial.atomic.events

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact
import org.json.JSONObject

internal class DomStateHandler(private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let {
            transact.dispatchEvent(Transact.Event.UPDATE_DOM_STATE.value, data = it)
        }
    }
}
