/*
 * Robolectric tests for the SDK's public surface. They cover Config tokens, presenting
 * TransactActivity, and routing page events to a receiver and to the activity result. They also
 * cover native events sent back to the page, back and forward keys with view stacking, the
 * receiver's intent filtering, and Emitter and JsonObjectSerializer. Most tests open an activity
 * through the harness, emit TransactEvents as the page would, and wait on the looper for the
 * effects. The receiver records each callback as one string in calls, which tests compare either
 * in order or as a set.
 */
package financial.atomic.transact

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.view.KeyEvent
import financial.atomic.events.JsonObjectSerializer
import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact.Event
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import financial.atomic.webview.NavigableView
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransactTest {
    private val calls = mutableListOf<String>()
    /**
     * Each callback appends exactly one line, such as "close user", so the assertions can check
     * both count and order.
     */
    private val receiver = object : TransactBroadcastReceiver() {
        override fun onClose(reason: String) { calls += "close $reason" }
        override fun onFinish(taskId: String) { calls += "finish $taskId" }
        override fun onInteraction(name: String, value: JSONObject) { calls += "interaction $name" }
        override fun onDataRequest(fields: List<String>, taskId: String, userId: String, identifier: String) {
            calls += "data $fields $taskId"
        }
        override fun onOpenURL(data: JSONObject, context: Context?) { calls += "open ${data.getString("url")}" }
    }

    /**
     * The token is Base64 without line wrapping around a JSON object.
     */
    private fun token(t: String) = JSONObject(String(Base64.decode(t, Base64.NO_WRAP)))
    /**
     * Reads the token from the URL path after "/initialize/" and decodes it.
     */
    private fun loaded(a: Any) = token(shadowOf(a as android.webkit.WebView).lastLoadedUrl.substringAfter("/initialize/"))
    private fun key(code: Int) = KeyEvent(KeyEvent.ACTION_DOWN, code)

    @Test fun configAndToken() {
        // A public-token config gives JSON with the lowercase product, inSdk true and the platform
        // name android.
        val data = token(Config("pk", Config.Product.DEPOSIT).token())
        assertEquals("pk", data.getString("publicToken"))
        assertEquals("deposit", data.getString("product"))
        assertTrue(data.getBoolean("inSdk"))
        assertEquals("android", data.getJSONObject("platform").getString("name"))
        val tasks = token(Config("pk", listOf(Config.Task(Config.Product.VERIFY))).token())
        assertEquals("verify", tasks.getJSONArray("tasks").getJSONObject(0).getString("product"))
        // With this constructor the given string is used as the token unchanged.
        assertEquals("given", Config("given", "SANDBOX").token())
    }

    @Test fun present() {
        val a = open()
        val url = shadowOf(a.web).lastLoadedUrl
        assertTrue(url.startsWith("https://transact.payments.example/initialize/"))
        assertEquals("deposit", loaded(a.web).getString("product"))
        // The main view must expose TransactEvents, the bridge that emit imitates.
        assertTrue(shadowOf(a.web).getJavascriptInterface("TransactEvents") != null)
        Transact.present(host(), Config("pk", Config.Product.DEPOSIT), Config.Environment.SANDBOX)
        // The environment reaches the activity as an extra holding its enum name.
        assertEquals("SANDBOX", shadowOf(app).nextStartedActivity.getStringExtra("environment"))
    }

    @Test fun pageEvents() {
        val a = open(receiver = receiver)
        a.emit(Event.INTERACTION.value, """{"name":"Viewed"}""")
        a.emit(Event.DATA_REQUEST.value, """{"fields":["account"],"taskId":"t"}""")
        a.emit(Event.OPEN_URL.value, """{"url":"https://help.payments.example/"}""")
        // These three events are compared as a set, without relying on order; opening a URL also
        // starts an ACTION_VIEW activity.
        until { calls.size == 3 }
        assertEquals(setOf("interaction Viewed", "data [account] t", "open https://help.payments.example/"), calls.toSet())
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        a.emit(Event.CLOSE.value, """{"reason":"user"}""")
        until { a.isFinishing && "close user" in calls }
        // A close finishes the activity with RESULT_CANCELED and the reason as an extra, while a
        // finish gives RESULT_OK and the taskId.
        assertEquals(RESULT_CANCELED, shadowOf(a).resultCode)
        assertEquals("user", shadowOf(a).resultIntent.getStringExtra("reason"))
        // A second activity is needed because the first one has already finished.
        val b = open(receiver = receiver)
        b.emit(Event.FINISH.value, """{"taskId":"t-9"}""")
        until { b.isFinishing && "finish t-9" in calls }
        assertEquals(RESULT_OK, shadowOf(b).resultCode)
        assertEquals("t-9", shadowOf(b).resultIntent.getStringExtra("taskId"))
    }

    @Test fun quickPageMessagesLandInThePageOrder() {
        val a = open(receiver = receiver)
        // Forty rapid interactions must reach the receiver in emit order; a list, unlike the set
        // above, checks this.
        repeat(40) { a.emit(Event.INTERACTION.value, """{"name":"n$it"}""") }
        until { calls.size == 40 }
        assertEquals(List(40) { "interaction n$it" }, calls)
    }

    @Test fun dismissAndReceivers() {
        val a = open()
        // Closing through the application context must finish the open activity.
        Transact.close(app)
        until { a.isFinishing }
        Transact.registerReceiver(app, receiver)
        // Broadcasts use the event's enum name, and registering the receiver lets it get them
        // outside the activity.
        a.transact.broadcastEvent(Emitter.Event(Event.CLOSE.name, JSONObject().put("reason", "r")))
        until { calls == listOf("close r") }
        Transact.unregisterReceiver(app, receiver)
        // Unregistering twice must not throw, and afterwards no broadcast reaches the receiver.
        Transact.unregisterReceiver(app, receiver)
        a.transact.broadcastEvent(Emitter.Event(Event.CLOSE.name))
        idle(100)
        assertEquals(listOf("close r"), calls)
    }

    @Test fun nativeEvents() {
        val a = open()
        listOf(
            Event.UPDATE_URL to "sdk-update-url", Event.USER_AUTHENTICATED to "sdk-user-authenticated",
            Event.EVALUATE_RESPONSE to "sdk-evaluate-response", Event.NETWORK_RESPONSE to "sdk-network-response",
            Event.UPDATE_DOM_STATE to "sdk-update-dom-state", Event.RR_WEB to "sdk-rrweb-event",
            Event.INTERNAL_INTERCEPTED_REQUEST to "sdk-intercepted-request", Event.INTERNAL_LOG to "sdk-log",
            Event.STORAGE_RESPONSE to "sdk-storage-response", Event.SDK_ERROR to "sdk-error"
        ).forEach { (event, name) ->
            a.emit(event.value, """{"n":"${event.name}"}""")
            a.web.awaitEvent(name)
            // The page's event value maps to the sdk-native-event name listed beside it, and the
            // payload passes through, except that USER_AUTHENTICATED's payload is not compared.
            if (event != Event.USER_AUTHENTICATED) assertEquals(event.name, payload(a.web.script()).getString("n"))
        }
    }

    @Test fun interactions() {
        val a = open(receiver = receiver)
        val web = a.web as NavigableView
        shadowOf(web).pushEntryToHistory("https://a.example/1")
        shadowOf(web).pushEntryToHistory("https://a.example/2")
        a.emit(Event.INTERACTION.value, """{"name":"Clicked Button To Start Authentication"}""")
        // After this interaction the main view stops navigating: back is consumed (true) without a
        // goBack.
        until { !web.navigable }
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.KEYCODE_BACK)))
        assertEquals(0, shadowOf(web).goBackInvocations)
        a.emit(Event.INTERACTION.value, """{"name":"Clicked Continue From Welcome Page"}""")
        // Two calls confirm that both interactions reached the receiver; the history is kept until
        // the next page finishes, which clears it.
        until { calls.size == 2 }
        assertFalse(shadowOf(web).wasClearHistoryCalled())
        shadowOf(web).webViewClient.onPageFinished(web, "https://a.example/3")
        until { shadowOf(web).wasClearHistoryCalled() }
    }

    @Test @org.robolectric.annotation.Config(shadows = [DebuggingShadowWebView::class]) fun pageStart() {
        val a = open(Config("pk", Config.Product.DEPOSIT, nativeAuthentication = false, webContentsDebuggingEnabled = true))
        // DebuggingShadowWebView records the value that the config's webContentsDebuggingEnabled
        // passes to WebView.
        assertEquals(true, DebuggingShadowWebView.debugging)
        shadowOf(a.web).webViewClient.onPageStarted(a.web, "https://transact.payments.example/", null)
        // On page start the main view evaluates a flag taken from nativeAuthentication.
        until { a.web.script() == "window.nativeAuthentication = false" }
    }

    @Test fun keys() {
        val a = open()
        val s = shadowOf(a.web)
        s.pushEntryToHistory("https://a.example/1")
        s.pushEntryToHistory("https://a.example/2")
        assertTrue(a.web.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.KEYCODE_BACK)))
        assertTrue(a.web.onKeyDown(KeyEvent.KEYCODE_FORWARD, key(KeyEvent.KEYCODE_FORWARD)))
        // With two history entries, back and forward are consumed and each calls the WebView
        // exactly once.
        assertEquals(1, s.goBackInvocations)
        assertEquals(1, s.goForwardInvocations)
        a.transact._scope.launch { a.transact.showAutomation() }
        until { a.top === a.auto }
        // Back on the automation view sends sdk-exit-auth to the page and puts the main view back
        // on top.
        assertTrue(a.auto.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.KEYCODE_BACK)))
        a.web.awaitEvent("sdk-exit-auth")
        until { a.top === a.web }
    }

    @Test fun tokenFieldsByValueWithoutWrapping() {
        val t = Config(
            "pk", Config.Product.DEPOSIT, theme = Config.Theme(brandColor = "#123456"),
            deeplink = Config.Deeplink(Config.Deeplink.Step.LOGIN_COMPANY, companyId = "c1"),
            search = Config.Search(listOf(Config.Search.Tag.GIG_ECONOMY), listOf(Config.Search.Tag.PAYROLL_PROVIDER)),
            handoff = listOf(Config.Handoff.EXIT_PROMPT), metadata = JSONObject().put("k", "v".repeat(200))
        ).token()
        // The metadata makes the token long enough that wrapped Base64 would contain line breaks,
        // so this checks that it is unwrapped.
        assertFalse(t.contains("\n"))
        val d = token(t)
        // Enum constants are written as lowercase hyphenated values, for example LOGIN_COMPANY as
        // "login-company".
        assertEquals("login-company", d.getJSONObject("deeplink").getString("step"))
        assertEquals("c1", d.getJSONObject("deeplink").getString("companyId"))
        assertEquals("""{"tags":["gig-economy"],"excludedTags":["payroll-provider"]}""", d.getJSONObject("search").toString())
        assertEquals("""["exit-prompt"]""", d.getJSONArray("handoff").toString())
        assertEquals(200, d.getJSONObject("metadata").getString("k").length)
        assertEquals("#123456", d.getJSONObject("theme").getString("brandColor"))
    }

    @Test fun themeFallsBackToNightModeAndPageGetsNativeAuthentication() {
        RuntimeEnvironment.setQualifiers("+night")
        // With no theme given, the night qualifier sets dark to true; an explicit dark false is
        // kept. The qualifier stays set for the rest of this test.
        assertTrue(loaded(open().web).getJSONObject("theme").getBoolean("dark"))
        Transact.present(host(), Config("pk", Config.Product.DEPOSIT, theme = Config.Theme(dark = false)))
        assertFalse(token(shadowOf(app).nextStartedActivity.getStringExtra("token")!!).getJSONObject("theme").getBoolean("dark"))
        // Built directly with a public-token config, Transact applies the fallback itself.
        val a = open()
        // Building Transact directly applies the same dark fallback and the nativeAuthentication
        // flag.
        val t = Transact(a, Config("pk", Config.Product.DEPOSIT, nativeAuthentication = false))
        until { shadowOf(t.page.view()).lastLoadedUrl != null }
        assertTrue(loaded(t.page.view()).getJSONObject("theme").getBoolean("dark"))
        shadowOf(t.page.view()).webViewClient.onPageStarted(t.page.view(), "https://x.example/", null)
        until { t.page.view().script() == "window.nativeAuthentication = false" }
    }

    @Test fun eventsWithoutDataOrOfUnknownTypeAreDropped() {
        val a = open(receiver = receiver)
        val before = a.web.script()
        // Emitting UPDATE_URL and SDK_ERROR without data, and sending an unknown page event, must
        // leave the main view's last script and the receiver untouched.
        val job = a.transact._scope.launch { a.transact.emit(Event.UPDATE_URL); a.transact.emit(Event.SDK_ERROR) }
        a.emit("atomic-transact-unknown", "{}")
        until { job.isCompleted }
        idle(100)
        assertEquals(before, a.web.script())
        assertTrue(calls.isEmpty())
    }

    @Test fun receiverTakesOnlyItsActionAndEventNames() {
        receiver.onReceive(app, Intent("other.ACTION").putExtra("type", "CLOSE").putExtra("data", "{}"))
        // The receiver matches the enum name ("CLOSE"), not the page value, and ignores intents
        // with another action, with no type, or with data that is not JSON.
        receiver.onReceive(app, Intent(Transact.ACTION_EVENT).putExtra("type", Event.CLOSE.value))
        receiver.onReceive(app, Intent(Transact.ACTION_EVENT).putExtra("data", "{}"))
        receiver.onReceive(app, Intent("other.ACTION").putExtra("type", "CLOSE").putExtra("data", "not json"))
        receiver.onReceive(app, Intent(Transact.ACTION_EVENT).putExtra("type", "CLOSE").putExtra("data", "not json"))
        assertTrue(calls.isEmpty())
        // Missing data gives onClose an empty reason, hence "close ".
        receiver.onReceive(app, Intent(Transact.ACTION_EVENT).putExtra("type", "CLOSE"))
        assertEquals(listOf("close "), calls)
    }

    /**
     * Trace: emits 1 and 2 reach all handlers except that once fires only on 1. off("x") then
     * drops only on, so 3 reaches fixed alone, since it was registered with false. After off("x",
     * fixed), 4 reaches no handler.
     */
    @Test fun emitterOnOnceOffRemovable() = runBlocking {
        val e = Emitter<Int>()
        val got = mutableSetOf<String>()
        val on: suspend (Emitter.Event<Int>) -> Unit = { got += "on${it.data}" }
        val fixed: suspend (Emitter.Event<Int>) -> Unit = { got += "fixed${it.data}" }
        e.on("x", on)
        e.on("x", false, fixed)
        e.once("x") { got += "once${it.data}" }
        e.emit("x", 1)
        e.emit("x", 2)
        e.off("x")
        e.emit("x", 3)
        e.off("x", fixed)
        e.emit("x", 4)
        assertEquals(setOf("on1", "fixed1", "once1", "on2", "fixed2", "fixed3"), got)
    }

    @Test fun jsonObjectSerializerRoundTrips() {
        // Nested arrays and nulls keep their key order and compact form, and decoding restores the
        // object.
        val text = Json.encodeToString(JsonObjectSerializer, JSONObject("""{"a":[1,{"b":null}],"c":"d"}"""))
        assertEquals("""{"a":[1,{"b":null}],"c":"d"}""", text)
        assertEquals("d", Json.decodeFromString(JsonObjectSerializer, text).getString("c"))
    }
}
