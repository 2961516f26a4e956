package financial.atomic.events

import financial.atomic.muppet.Emitter
import financial.atomic.muppet.Page
import financial.atomic.transact.Config
import financial.atomic.transact.Transact

/**
 * Handles each start of the transact page.
 *
 * @param transact the Transact object
 */
internal class PageStartedListener(val transact: Transact, val page: Page, val config: Config) {

    /**
     * Tells the starting page whether native authentication is on.
     */
    suspend operator fun invoke(event: Emitter.Event<Any>) {
        // The setting is spliced in as printed text, e.g. true or false; the script's result is
        // ignored.
        page.evaluate("window.nativeAuthentication = ${config.nativeAuthentication}") {}
    }
}
