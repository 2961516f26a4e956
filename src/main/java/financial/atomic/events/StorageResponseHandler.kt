package financial.atomic.events

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact

import org.json.JSONObject

/**
 * Handles the storage response event.
 *
 * @param transact the Transact object
 */
internal class StorageResponseHandler(val transact: Transact) {

    /**
     * Forwards non-null payloads as the STORAGE_RESPONSE event; events without data are dropped.
     */
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        val data = event.data
        if (data != null) {
            transact.dispatchEvent(
                Transact.Event.STORAGE_RESPONSE.value, data
            )
        }
    }
}
