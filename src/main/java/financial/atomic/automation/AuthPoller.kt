package financial.atomic.automation

import financial.atomic.muppet.Emitter
import financial.atomic.muppet.Page
import financial.atomic.transact.Transact
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows the login page of an auth-poll handoff in the automation page and polls its script until
 * the user has signed in, then emits USER_AUTHENTICATED.
 *
 * the message content should be
 * {
 *    url: string,
 *    script: string,
 *    interval: number (milliseconds, optional)
 * }
 */
internal class AuthPoller(
  val transact: Transact,
  val controller: AutomationController,
  private val page: Page
) {
  private val logTag = "AuthPoller"
  @Volatile private var job: Job? = null
  private var onFinished: (suspend (Emitter.Event<Any>) -> Unit)? = null

  fun start(json: JSONObject, autoStart: Boolean) {
    val script = json.getString("script")
    val interval = json.optLong("interval", 1000)
    // Without autoStart, polling waits for the login page to finish loading; the listener is
    // registered before goto so that load is not missed.
    if (!autoStart) onFinished = page.once(Page.Event.finished) { poll(script, interval) }
    page.goto(json.getString("url"))
    transact._scope.launch { transact.showAutomation() }
    if (autoStart) poll(script, interval)
  }

  private fun poll(script: String, interval: Long) {
    job = transact._scope.launch {
      while (page.evaluate(script) != "true") delay(interval)
      logTag.v { "authenticated" }
      job = null
      transact.emit(Transact.Event.USER_AUTHENTICATED, JSONObject())
    }
  }

  fun stop() {
    onFinished?.let { page.off(Page.Event.finished, it) }
    onFinished = null
    job?.cancel()
    job = null
  }
}
