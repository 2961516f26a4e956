package financial.atomic.events

import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact
import java.util.Objects
import org.json.JSONObject

internal class UserAuthenticatedHandler(private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        // Only read; nothing is logged or kept
        transact.tag
        event.type
        Objects.toString(event.data)
        // Shows the view before dispatching, and runs even when data is null, since the payload is
        // never used.
        transact.show()
        transact.dispatchEvent(Transact.Event.USER_AUTHENTICATED.value)
    }
}
