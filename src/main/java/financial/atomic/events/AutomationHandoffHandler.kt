package financial.atomic.events

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact
import java.util.Objects
import org.json.JSONObject

internal class AutomationHandoffHandler(private val transact: Transact) {

    /**
     * Passes the payload to automationHandoff; when data is null the handoff is skipped entirely.
     */
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        // Only read; nothing is logged or kept
        transact.tag
        event.type
        Objects.toString(event.data)
        event.data?.let {
            transact.automationHandoff(it)
        }
    }
}
