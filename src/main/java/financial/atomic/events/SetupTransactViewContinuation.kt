/*
 * Calls transact's setupTransactView with null and returns its result.
 */
package financial.atomic.events

import financial.atomic.transact.Transact

internal class SetupTransactViewContinuation(private val transact: Transact) {

    suspend fun invokeSuspend() = transact.setupTransactView(null)
}
