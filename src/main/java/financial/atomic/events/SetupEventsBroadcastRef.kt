package financial.atomic.events

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact
import org.json.JSONObject

internal class SetupEventsBroadcastRef(private val transact: Transact) {
    /**
     * Forwards the event unchanged to broadcastEvent and returns whatever that call returns.
     */
    suspend operator fun invoke(event: Emitter.Event<JSONObject>): Any =
        transact.broadcastEvent(event)
}
