package financial.atomic.automation

import android.util.Base64
import financial.atomic.muppet.Emitter
import financial.atomic.muppet.Page
import financial.atomic.transact.Transact
import financial.atomic.util.b64Encode
import financial.atomic.util.compress
import financial.atomic.util.diff
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * Fires whenever the location or the DOM of the controlled page changes.
 *
 * Diffs the current html, stripped of script, style and svg elements,
 * with the most recent set.  The remaining diff is emitted to the transact.
 *
 */
class PageWatcher(
    val transact: Transact,
    private val page: Page
) {

    private var job: Job? = null
    val mutex = Mutex()
    var html = ""
    /**
     * Drops script, style and svg elements with their content, ignoring case; each match ends at
     * the first closing tag of its kind.
     */
    private val ignoredPattern =
        """<script\b[^<]*(?:(?!</script>)<[^<]*)*</script>|<style\b[^<]*(?:(?!</style>)<[^<]*)*</style>|<svg\b[^<]*(?:(?!</svg>)<[^<]*)*</svg>""".toRegex(
            RegexOption.IGNORE_CASE
        )

    /**
     * Serialized by the mutex so overlapping events never diff against the same baseline.
     */
    val poll: suspend (event: Emitter.Event<Any>) -> Unit = {
        mutex.lock()
        try {
            val rawContent = page.content()
            val newContent =
                ignoredPattern.replace(rawContent, "")
            var diff = ""

            // Empty content keeps the old baseline; an empty baseline, as after start or stop,
            // makes the diff the whole page.
            if (html != newContent && newContent.isNotEmpty()) {
                diff = html.diff(newContent)
                html = newContent
            }

            if (diff.isNotEmpty())
                transact.emit(
                    Transact.Event.UPDATE_DOM_STATE, JSONObject()
                        .put("dom", diff.compress().b64Encode(Base64.URL_SAFE))
                        .put("url", page.url() ?: "")
                        .put("type", "b64-compressed-diff")
                )
        } finally {
            // Unlocked in finally so a throwing content() or emit cannot block later polls.
            mutex.unlock()
        }
    }

    fun start() {
        job = transact._scope.launch {
            poll(Emitter.Event<Any>(Page.Event.locationchange.name, null))
        }
        page.on(Page.Event.locationchange, poll)
        page.on(Page.Event.domchange, poll)
    }

    fun stop() {
        html = ""
        job?.cancel()
        job = null
        page.off(Page.Event.locationchange, poll)
        page.off(Page.Event.domchange, poll)
    }

}
