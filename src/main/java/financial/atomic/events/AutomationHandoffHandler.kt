/*
 * Passes an emitter event's JSON payload to transact's automationHandoff, and does nothing when
 * the event has no data.
 */
package financial.atomic.events

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact
import org.json.JSONObject

internal class AutomationHandoffHandler(private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let {
            transact.automationHandoff(it)
        }
    }
}
