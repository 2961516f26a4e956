/*
 * Relays an emitter event's JSON payload to transact as an SDK_ERROR dispatch; an event whose data
 * is null is dropped.
 */
package financial.atomic.events

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact
import org.json.JSONObject

internal class SdkErrorHandler(private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let {
            transact.dispatchEvent(Transact.Event.SDK_ERROR.value, data = it)
        }
    }
}
