package financial.atomic.events

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact

import org.json.JSONObject

/**
 * Handles the log event.
 *
 * @param transact the Transact object
 */
internal class LogEventHandler(val transact: Transact) {

    /**
     * Forwards non-null log payloads as the LOG event; events without data are dropped.
     */
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        val data = event.data
        if (data != null) {
            transact.dispatchEvent(Transact.Event.LOG.value, data)
        }
    }
}
