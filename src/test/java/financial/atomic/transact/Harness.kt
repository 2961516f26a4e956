/*
 * Helpers shared by the transact tests. They open a TransactActivity the way the SDK presents it
 * and find its main and automation WebViews by their position among the views. They also imitate
 * the page's TransactEvents calls, and read or answer scripts through Robolectric's WebView
 * shadow. Events reach the page only as evaluated script text, so awaitEvent and payload parse
 * that text. Each wait drives the main looper with until.
 */
package financial.atomic.transact

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import financial.atomic.web.PageClient
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Runs the main looper (and its clock) until cond holds; the transact work runs on other threads too.
fun until(cond: () -> Boolean) {
    // The deadline is 5 s of wall time, while each turn advances the looper's own clock by 20 ms.
    val end = System.currentTimeMillis() + 5000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle(20)
    }
}

fun idle(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    // The real sleep lets work on threads other than the main looper make progress between turns.
    Thread.sleep(5)
}

val app get() = RuntimeEnvironment.getApplication()
fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

// Presents the config from a host activity and starts the TransactActivity it asked for.
fun open(config: Config = Config("pk", Config.Product.DEPOSIT), receiver: TransactBroadcastReceiver? = null): TransactActivity {
    Transact.present(host(), config, receiver)
    // Robolectric records the intent that present started, and building from it passes its extras
    // to the activity.
    val a = Robolectric.buildActivity(TransactActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    until { shadowOf(a.web).lastLoadedUrl != null }
    return a
}

val TransactActivity.web: WebView get() = transact.page.view()
val TransactActivity.pages get() = web.parent as ViewGroup
/**
 * The automation view is the first sibling that is a PageClient; first throws
 * NoSuchElementException if there is none.
 */
val TransactActivity.auto get() = pages.run { (0 until childCount).map(::getChildAt).first { it is PageClient } as WebView }
val TransactActivity.top get() = pages.run { getChildAt(childCount - 1) }

// What the page's script does: TransactEvents.emit(type, json).
fun TransactActivity.emit(type: String, json: String = "{}") = transact._events.emit(type, json)
fun TransactActivity.handoff(json: String) = emit(Transact.Event.AUTOMATION_HANDOFF.value, json)

fun WebView.script(): String = shadowOf(this).lastEvaluatedJavascript ?: ""
fun WebView.awaitEvent(name: String): String {
    // Only the latest script is visible, so an event that a later evaluation overwrites before
    // this check is missed.
    until { script().contains("'sdk-native-event'") && script().contains("name: '$name'") }
    return script()
}
/**
 * nextValue reads one JSON value and stops, so the script text after the payload is ignored.
 */
fun payload(script: String) = JSONTokener(script.substringAfter("payload: ")).nextValue() as JSONObject

private var answered: ValueCallback<String>? = null

// Waits for a new evaluation of a script containing part and returns its callback.
fun WebView.evaluation(part: String): ValueCallback<String> {
    val s = shadowOf(this)
    // Checking against answered makes a repeated script, as polling produces, count again only
    // once its callback is new; this state is shared by all WebViews.
    until { s.lastEvaluatedJavascript?.contains(part) == true && s.lastEvaluatedJavascriptCallback !== answered }
    return s.lastEvaluatedJavascriptCallback.also { answered = it }
}
fun WebView.answer(part: String, result: String) = evaluation(part).onReceiveValue(result)
