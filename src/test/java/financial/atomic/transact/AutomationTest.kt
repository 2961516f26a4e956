/*
 * Robolectric tests for the automation side of TransactActivity. Each test opens an activity
 * through the harness and sends automation-handoff events the way the page would. It answers the
 * scripts the activity evaluates on the automation WebView, then reads the events evaluated back
 * into the main WebView. authPoll and finished are shared steps that start a poll and signal that
 * the login page has finished loading.
 */
package financial.atomic.transact

import android.util.Base64
import android.webkit.CookieManager
import financial.atomic.muppet.Page
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.util.decompress
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AutomationTest {
    // Hands off an auth-poll and waits until its login page is loading.
    private fun authPoll(a: TransactActivity, script: String, interval: Int = 50) {
        // The URL is built from the script, so successive polls load distinct URLs and the wait
        // below can tell which handoff has been reached.
        val url = "https://login.payments.example/$script"
        a.handoff("""{"type":"auth-poll","url":"$url","script":"$script","interval":$interval}""")
        until { shadowOf(a.auto).lastLoadedUrl == url }
    }
    /**
     * Fires onPageFinished for the automation view's last loaded URL; the auth-poll tests call it
     * before they wait for the poll script.
     */
    private fun finished(a: TransactActivity) = shadowOf(a.auto).webViewClient.onPageFinished(a.auto, shadowOf(a.auto).lastLoadedUrl)

    /**
     * The first report is a patch against an empty string, so it is a single "@@ -0,0 +1,"
     * insertion of the whole body, with the script element left out, sent as URL-safe Base64 of
     * compressed text.
     */
    @Test fun domPollSendsTheDiffOnlyOnChange() {
        val a = open()
        a.handoff("""{"type":"dom-poll"}""")
        a.auto.answer("outerHTML", "\"<body>Sign in<script>x()</script></body>\"")
        val dom = payload(a.web.awaitEvent("sdk-update-dom-state"))
        assertEquals("b64-compressed-diff", dom.getString("type"))
        val diff = Base64.decode(dom.getString("dom"), Base64.URL_SAFE).decompress()
        assertTrue(diff.startsWith("@@ -0,0 +1,") && diff.contains("Sign in") && !diff.contains("script"))
        val bridge = shadowOf(a.auto).getJavascriptInterface("MuppetPage") as Page
        // Sets a marker as the main view's last script, so the check below shows that no event was
        // sent: the new body equals the first one once its script element is dropped.
        a.web.evaluateJavascript("unchanged", null)
        bridge.domchange()
        a.auto.answer("outerHTML", "\"<body>Sign in</body>\"")
        idle(100)
        assertEquals("unchanged", a.web.script())
        bridge.domchange()
        a.auto.answer("outerHTML", "\"<body>Signed in</body>\"")
        a.web.awaitEvent("sdk-update-dom-state")
    }

    @Test fun evaluateOnDevice() {
        val a = open()
        a.handoff("""{"type":"evaluate-on-device","script":"Promise.resolve({a: 1})","messageUUID":"m1"}""")
        // The reply is not forwarded as it stands: the evaluated code has to call
        // TransactEvents.emit with the messageUUID, and the emit below plays that call.
        a.auto.answer("Promise.resolve({a: 1})", "{}")
        assertTrue(a.auto.script().contains("TransactEvents.emit('sdk-evaluate-response'") && a.auto.script().contains("messageUUID: 'm1'"))
        a.emit("sdk-evaluate-response", """{"a":1,"messageUUID":"m1"}""")
        assertEquals("m1", payload(a.web.awaitEvent("sdk-evaluate-response")).getString("messageUUID"))
    }

    @Test fun networkRequestOnDeviceTakesTheUserAgentFromTheHeaders() {
        val a = open()
        // axiosParameters is itself a JSON string; the user-agent header inside it must become the
        // automation view's user agent.
        a.handoff("""{"type":"network-request-on-device","script":"return axios(p)","messageUUID":"m2",""" +
            """"axiosParameters":"{\"headers\":{\"user-agent\":\"Agent/1\"}}"}""")
        a.auto.evaluation("TransactEvents.emit('sdk-network-response'")
        assertTrue(a.auto.script().contains("return axios(p)") && a.auto.script().contains("messageUUID: 'm2'"))
        assertEquals("Agent/1", a.auto.settings.userAgentString)
        a.emit("sdk-network-response", """{"status":200,"messageUUID":"m2"}""")
        assertEquals(200, payload(a.web.awaitEvent("sdk-network-response")).getInt("status"))
    }

    @Test fun storagePutGetAndDelete() {
        val a = open()
        a.handoff("""{"type":"storage-put","key":"session","value":"s-42","messageUUID":"m3"}""")
        assertEquals("m3", payload(a.web.awaitEvent("sdk-storage-response")).getString("messageUUID"))
        // The preferences file must contain neither the key nor the value as plain text.
        val file = app.getSharedPreferences("financial.atomic.transact.storage", 0).all.toString()
        assertFalse(file.contains("session") || file.contains("s-42"))
        // A later instance finds the value again.
        val b = open()
        b.handoff("""{"type":"storage-get","key":"session","messageUUID":"m4"}""")
        // Every storage reply uses the same event name, so the waits match on the messageUUID
        // instead.
        until { b.web.script().contains("m4") }
        assertEquals("s-42", payload(b.web.script()).getString("value"))
        // A null value deletes the key, so the later get answers with a JSON null.
        b.handoff("""{"type":"storage-put","key":"session","value":null,"messageUUID":"m5"}""")
        until { b.web.script().contains("m5") }
        b.handoff("""{"type":"storage-get","key":"session","messageUUID":"m6"}""")
        until { b.web.script().contains("m6") }
        assertTrue(payload(b.web.script()).isNull("value"))
    }

    @Test fun storageWithAnUnreadableKeyReportsTheError() {
        val a = open()
        // A directory at this path must make reads fail with IOException; withTimeout turns a hang
        // into a failure after 5 s.
        File(app.noBackupFilesDir, "_financial_atomic_transact_storage_mk_").mkdirs()
        val failure = runBlocking { withTimeout(5000) { runCatching { a.transact._storage.get("session") } } }
        assertTrue(failure.exceptionOrNull() is IOException)
    }

    @Test fun authPollShowsTheLoginPageUntilSignedIn() {
        val a = open()
        authPoll(a, "signedIn()")
        // The automation view becomes the parent's last child, so it is drawn over the main page
        // while polling runs.
        until { a.top === a.auto }
        finished(a)
        // A false answer keeps polling; the next evaluation brings a new callback, which the true
        // answer waits for.
        a.auto.answer("signedIn()", "false")
        a.auto.answer("signedIn()", "true")
        a.web.awaitEvent("sdk-user-authenticated")
        until { a.top === a.web }
    }

    @Test fun authPollRestartsStopsKeepsItsIntervalAndUnknownTypesAreIgnored() {
        val a = open()
        a.handoff("""{"type":"mystery"}""")
        authPoll(a, "one()")
        // The second poll replaces the first, and its 300 ms interval sets the gap before the
        // script is evaluated again after a false answer.
        authPoll(a, "two()", 300)
        finished(a)
        val started = System.currentTimeMillis()
        a.auto.answer("two()", "false")
        val stale = a.auto.evaluation("two()")
        assertTrue(System.currentTimeMillis() - started >= 300)
        authPoll(a, "three()")
        // Answering the replaced poll's callback must not authenticate; only the newest poll
        // counts, and it is never answered here.
        stale.onReceiveValue("true")
        finished(a)
        a.auto.evaluation("three()")
        idle(200)
        assertFalse(a.web.script().contains("sdk-user-authenticated"))
    }

    @Test fun automationPageBlocksHostsReportsLocationsAndClearsCookies() {
        CookieManager.getInstance().setCookie("https://payments.example", "a=b")
        val a = open(Config("pk", Config.Product.DEPOSIT, clearCookies = true))
        until { !CookieManager.getInstance().hasCookies() }
        val client = shadowOf(a.auto).webViewClient
        client.onPageStarted(a.auto, "https://login.payments.example/a", null)
        assertEquals("https://login.payments.example/a", payload(a.web.awaitEvent("sdk-update-url")).getString("url"))
        a.transact._scope.launch { a.transact.showAutomation() }
        until { a.top === a.auto }
        // A subdomain of the login host loads in place (false). An unrelated host is refused
        // (true), reported as a navigation-error carrying its URL, and the main page returns to
        // the top.
        assertFalse(client.shouldOverrideUrlLoading(a.auto, "https://sso.login.payments.example/"))
        assertTrue(client.shouldOverrideUrlLoading(a.auto, "https://elsewhere.example.org/"))
        val error = payload(a.web.awaitEvent("sdk-error"))
        assertEquals("navigation-error", error.getString("type"))
        assertEquals("https://elsewhere.example.org/", error.getJSONObject("data").getString("url"))
        until { a.top === a.web }
    }
}
