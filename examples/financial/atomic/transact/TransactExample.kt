/*
 * Runs two Transact sessions under Robolectric, with the test playing the web pages. It emits page
 * events through the registered JavaScript interface, answers the scripts the SDK evaluates, and
 * prints what reaches the receiver and what the SDK evaluates back on the transact page. Effects
 * arrive asynchronously, so every step waits with until, which turns the main looper so posted
 * work runs. The calls list filled by the receiver and the answered field are the state shared
 * between helpers. Each present must be followed by start, since start reads the host's next
 * started intent.
 */
package financial.atomic.transact

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import financial.atomic.events.Events
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import financial.atomic.util.b64Decode
import financial.atomic.util.decompress
import financial.atomic.web.PageClient
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The host app's part: present the flow and get its events; the web flow's part is played here. */
@RunWith(RobolectricTestRunner::class)
class TransactExample {
    /**
     * Each receiver callback appends one line here; page reads only the entries added after its
     * own emit.
     */
    private val calls = mutableListOf<String>()

    private val receiver = object : TransactBroadcastReceiver() {
        override fun onInteraction(name: String, value: JSONObject) { calls += "onInteraction $name $value" }
        override fun onDataRequest(fields: List<String>, taskId: String, userId: String, identifier: String) {
            calls += "onDataRequest $fields task=$taskId user=$userId"
        }
        override fun onOpenURL(url: Uri, context: Context?) { calls += "onOpenURL $url" }
        override fun onFinish(taskId: String) { calls += "onFinish $taskId" }
        override fun onClose(reason: String) { calls += "onClose $reason" }
    }

    /**
     * Polls cond until it is true and fails after 5 seconds of wall time. Each idleFor moves the
     * paused main looper ahead 20 ms so posted and delayed main-thread tasks run, and the short
     * sleep gives real time between polls.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** The page calls TransactEvents.emit; prints what the receiver got. */
    private fun page(events: Events, type: String, data: String) {
        val before = calls.size
        events.emit(type, data)
        // Waits for at least one new callback; any that arrive after this check are skipped by the
        // next call, which counts from the list size at that time.
        until("receiver") { calls.size > before }
        calls.drop(before).forEach { println("  receiver: $it") }
    }

    /** Waits for the sdk-native-event script [name] on the transact page and prints it. */
    private fun nativeEvent(web: WebView, name: String) {
        until(name) { shadowOf(web).lastEvaluatedJavascript?.contains("name: '$name'") == true }
        println("  transact page <- " + shadowOf(web).lastEvaluatedJavascript.replace(Regex("\\s+"), " ").trim())
    }

    /** Answers the automation page's evaluation of [script] as the page would. */
    private fun answer(web: WebView, script: String, result: String) {
        val shadow = shadowOf(web)
        // The callback identity check makes a repeated script, such as two polls of
        // window.signedIn, wait for a fresh evaluation instead of answering the one already
        // answered again.
        until(script) { shadow.lastEvaluatedJavascript?.contains(script) == true && shadow.lastEvaluatedJavascriptCallback !== answered }
        answered = shadow.lastEvaluatedJavascriptCallback.also { it.onReceiveValue(result) }
    }
    private var answered: Any? = null

    private fun start(host: Activity): TransactActivity {
        // Takes the intent that present started from the host and builds the transact activity
        // from it, then waits until its page has loaded a URL.
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(TransactActivity::class.java, intent).setup().get()
        until("page load") { shadowOf(activity.transact.page.view()).lastLoadedUrl != null }
        return activity
    }

    @Test
    fun run() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        println("1. Transact.present(host, Config(publicToken, DEPOSIT), receiver)")
        Transact.present(host, Config(publicToken = "pk_demo", product = Config.Product.DEPOSIT), receiver)
        var activity = start(host)
        val web = activity.transact.page.view()
        val url = shadowOf(web).lastLoadedUrl
        println("  page loaded: ${url.take(60)}...")
        // The token is the part of the URL after /initialize/, decoded from base64 without line
        // wrapping.
        println("  token: " + url.substringAfter("/initialize/").b64Decode(Base64.NO_WRAP))

        val events = shadowOf(web).getJavascriptInterface("TransactEvents") as Events
        println("2. The page's events, through TransactEvents.emit")
        page(events, "atomic-transact-interaction", """{"name":"Viewed Welcome Page","value":{"step":"welcome"}}""")
        page(events, "atomic-transact-data-request", """{"fields":["account","routing"],"taskId":"t-1","userId":"u-1"}""")
        page(events, "atomic-transact-open-url", """{"url":"https://help.payments.example/"}""")
        page(events, "atomic-transact-finish", """{"taskId":"t-1"}""")
        // The finish event is expected to end the activity; its result code and taskId extra are
        // printed next.
        until("finish") { activity.isFinishing }
        val result = shadowOf(activity)
        println("  activity result: ${result.resultCode} (RESULT_OK=${Activity.RESULT_OK}) taskId=${result.resultIntent.getStringExtra("taskId")}")

        println("3. A second run, with an automation handoff")
        Transact.present(host, Config(publicToken = "pk_demo", product = Config.Product.VERIFY), receiver)
        activity = start(host)
        val transact = activity.transact
        val page = transact.page.view()
        val pages = page.parent as ViewGroup
        // The automation view is found as the sibling of the transact page that is a PageClient;
        // onTop treats the last child as the one drawn on top.
        val auto = (0 until pages.childCount).map(pages::getChildAt).first { it is PageClient } as WebView
        val handoff = { json: String -> transact._events.emit("atomic-transact-automation-handoff", json) }
        fun onTop() = if (pages.getChildAt(pages.childCount - 1) === auto) "automation page" else "transact page"

        println("  dom-poll")
        handoff("""{"type":"dom-poll"}""")
        answer(auto, "outerHTML", "\"<html><body><h1>Sign in</h1></body></html>\"")
        nativeEvent(page, "sdk-update-dom-state")
        // The text after "payload: " is parsed as JSON. Its dom field is URL-safe base64 of
        // compressed text, printed with newlines escaped so it stays on one line.
        val dom = JSONTokener(shadowOf(page).lastEvaluatedJavascript.substringAfter("payload: ")).nextValue() as JSONObject
        println("  dom diff: " + Base64.decode(dom.getString("dom"), Base64.URL_SAFE).decompress().replace("\n", "\\n"))

        println("  evaluate-on-device")
        handoff("""{"type":"evaluate-on-device","script":"Promise.resolve({title: document.title})","messageUUID":"m-1"}""")
        answer(auto, "document.title", "{}")
        transact._events.emit("sdk-evaluate-response", """{"title":"Sign in","messageUUID":"m-1"}""")
        nativeEvent(page, "sdk-evaluate-response")

        println("  storage-put, then storage-get")
        handoff("""{"type":"storage-put","key":"session","value":"s-42","messageUUID":"m-2"}""")
        nativeEvent(page, "sdk-storage-response")
        handoff("""{"type":"storage-get","key":"session","messageUUID":"m-3"}""")
        // The put's sdk-storage-response is still the last evaluated script, so without first
        // waiting for m-3, nativeEvent would return on that earlier response.
        until("m-3") { shadowOf(page).lastEvaluatedJavascript.contains("m-3") }
        nativeEvent(page, "sdk-storage-response")

        println("  auth-poll")
        handoff("""{"type":"auth-poll","url":"https://login.payments.example/","script":"window.signedIn === true","interval":100}""")
        until("login page") { shadowOf(auto).lastLoadedUrl == "https://login.payments.example/" }
        until("slide in") { onTop() == "automation page" }
        println("  shown: ${onTop()} on top, loading ${shadowOf(auto).lastLoadedUrl}")
        // The page-finished callback is called by hand, as a loaded page would trigger it, before
        // the signed-in polls are answered.
        shadowOf(auto).webViewClient.onPageFinished(auto, "https://login.payments.example/")
        answer(auto, "window.signedIn", "false")
        answer(auto, "window.signedIn", "true")
        nativeEvent(page, "sdk-user-authenticated")
        println("  hidden: ${onTop()} on top")

        println("4. Transact.close(host)")
        Transact.close(host)
        until("close") { activity.isFinishing }
        println("  activity finishing: ${activity.isFinishing}")
    }
}
