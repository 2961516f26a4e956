/*
 * Wraps one WebView so that callers on any thread can drive it: each WebView call goes through ui,
 * which runs the block at once on the main thread and posts it there from any other thread. The
 * WebViewClient turns navigation callbacks into Page events, emitted from a coroutine scope on the
 * main thread. locationchange fires only when the URL differs from the last one reported, and
 * hostblocked fires when allowedHosts refuses a URL. After each page finishes, an injected
 * MutationObserver calls domchange through the MuppetPage bridge. close cancels the scope, then
 * detaches and destroys the view.
 */
package financial.atomic.muppet

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONTokener
import kotlin.coroutines.resume

/**
 * One WebView, driven from any thread: the WebView work is posted to the main thread. The page
 * emits its own [Event]s; the data of started, finished, locationchange and hostblocked is the URL.
 */
class Page(private val view: WebView) : Emitter<Any>() {
    enum class Event { started, finished, locationchange, domchange, hostblocked }

    /** Hosts the page may navigate to, each with its subdomains; null allows every host. */
    @Volatile var allowedHosts: List<String>? = null

    /**
     * SupervisorJob keeps one failing emit from cancelling the other emits, and Main.immediate
     * runs an emit straight away when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val main = Handler(Looper.getMainLooper())
    /**
     * The last URL reported by locationchange. Only changed touches it, and changed is called only
     * from WebViewClient callbacks, which run on the main thread.
     */
    private var location: String? = null

    init {
        ui {
            // The bridge is registered before any page loads, so the observer script can reach
            // domchange from the first page on.
            addJavascriptInterface(this@Page, BRIDGE)
            // Returning true from shouldOverrideUrlLoading cancels the navigation, so a URL that
            // blocked refuses is never followed; false lets the WebView load it.
            webViewClient = object : WebViewClient() {
                @Suppress("OVERRIDE_DEPRECATION") // the WebResourceRequest overload hands on to this one
                override fun shouldOverrideUrlLoading(view: WebView, url: String) = blocked(url)
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    fire(Event.started, url)
                    // Runs after started, so listeners see started and then locationchange for a
                    // new URL.
                    changed(url)
                }
                // Also catches URL changes that load no new page, while changed drops any repeat
                // of the URL already reported.
                override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) = changed(url)
                override fun onPageFinished(view: WebView, url: String) {
                    // The script keeps one observer in window.__muppetObserver, so evaluating it
                    // again on the same document reuses that observer rather than adding a second
                    // one.
                    evaluate(OBSERVER) {}
                    fire(Event.finished, url)
                }
            }
        }
    }

    internal fun ui(block: WebView.() -> Unit) {
        // From the main thread the block has run by the time ui returns; from any other thread it
        // runs later, so callers cannot rely on its effect at that point.
        if (Looper.myLooper() == Looper.getMainLooper()) view.block() else main.post { view.block() }
    }

    private fun fire(type: Event, data: Any?) {
        // After close has cancelled the scope, launch starts nothing, so no events come out of a
        // closed page.
        scope.launch { emit(type, data) }
    }

    private fun changed(url: String) {
        if (url != location) fire(Event.locationchange, url.also { location = it })
    }

    private fun blocked(url: String): Boolean {
        // A URL with no host, such as about:blank, is never blocked.
        val host = Uri.parse(url).host ?: return false
        val hosts = allowedHosts ?: return false
        // Example: with "example.com" allowed, "example.com" and "a.example.com" pass, but
        // "badexample.com" is blocked, because a suffix match needs the leading dot.
        if (hosts.any { host == it || host.endsWith(".$it") }) return false
        fire(Event.hostblocked, url)
        return true
    }

    /** Called by the observer script on every change of the document. */
    @JavascriptInterface
    fun domchange() = fire(Event.domchange, null)

    fun view(): WebView = view

    /**
     * The check runs on the main thread together with the load, so a blocked URL fires hostblocked
     * and is never loaded.
     */
    fun goto(url: String) = ui { if (!blocked(url)) loadUrl(url) }

    /**
     * The URL is read inside ui because the WebView must be touched on the main thread; the
     * coroutine resumes once the read has happened.
     */
    suspend fun url(): String? = suspendCancellableCoroutine { c -> ui { c.resume(url) } }

    /** The document's HTML. */
    suspend fun content(): String = JSONTokener(evaluate(CONTENT) ?: "null").nextValue() as? String ?: ""

    /** Evaluates [script] and returns its result as JSON text. */
    suspend fun evaluate(script: String): String? = suspendCancellableCoroutine { c -> evaluate(script) { c.resume(it) } }

    /**
     * evaluateJavascript hands back the result as JSON text on the main thread, so callback runs
     * there.
     */
    fun evaluate(script: String, callback: (String?) -> Unit) = ui { evaluateJavascript(script) { callback(it) } }

    fun setJavaScriptEnabled(enabled: Boolean) = ui { settings.javaScriptEnabled = enabled }

    fun setDomStorageEnabled(enabled: Boolean) = ui { settings.domStorageEnabled = enabled }

    fun setUserAgent(userAgent: String) = ui { settings.userAgentString = userAgent }

    fun exposeObject(name: String, obj: Any) = ui { addJavascriptInterface(obj, name) }

    fun clearHistory() = ui { clearHistory() }

    fun bringToFront() = ui { bringToFront() }

    fun close() {
        // The scope is cancelled first, so callbacks raised while the view is torn down emit
        // nothing.
        scope.cancel()
        ui { (parent as? ViewGroup)?.removeView(this); destroy() }
    }

    private companion object {
        const val BRIDGE = "MuppetPage"
        const val CONTENT = "document.documentElement.outerHTML"
        /**
         * Watches the whole subtree for child, attribute and text changes, so any of them calls
         * domchange.
         */
        const val OBSERVER = "window.__muppetObserver || (window.__muppetObserver = new MutationObserver(() => " +
            "$BRIDGE.domchange())).observe(document, {subtree: true, childList: true, attributes: true, characterData: true})"
    }
}
