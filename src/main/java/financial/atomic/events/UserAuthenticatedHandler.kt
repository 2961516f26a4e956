/*
 * Shows transact first, then dispatches USER_AUTHENTICATED with no data attached, each time the
 * handler is invoked.
 */
package financial.atomic.events

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact
import org.json.JSONObject

internal class UserAuthenticatedHandler(private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        transact.show()
        transact.dispatchEvent(Transact.Event.USER_AUTHENTICATED.value)
    }
}
