/*
 * Hosts a web-based Transact flow in a WebView page and links its events to the host app through
 * broadcasts. The constructor fills in the theme, and init then runs on the main thread: it starts
 * the automation controller, registers event handlers, loads the initialize URL and brings the
 * page to the front. The page reports events through the TransactEvents object. Each event goes
 * either to a handler or out as an intent restricted to the app's own package. Companion functions
 * start TransactActivity with the config as extras, and destroy() tears down the page, the
 * controller and the coroutine scope.
 */
package financial.atomic.transact

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewPropertyAnimator

import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat

import financial.atomic.events.LogEventHandler
import financial.atomic.events.StorageResponseHandler
import financial.atomic.events.PageEventHandler
import financial.atomic.events.SdkErrorHandler
import financial.atomic.events.UrlUpdateHandler
import financial.atomic.events.UserAuthenticatedHandler
import financial.atomic.events.EvaluateResponseHandler
import financial.atomic.events.NetworkResponseHandler
import financial.atomic.events.DomStateHandler
import financial.atomic.events.RrWebResponseHandler
import financial.atomic.events.InterceptedRequestHandler
import financial.atomic.events.PageStartedListener
import financial.atomic.events.Events
import financial.atomic.events.SecureStorage
import financial.atomic.automation.AutomationController
import financial.atomic.util.isNightModeActive
import financial.atomic.webview.NavigableView
import financial.atomic.muppet.Browser
import financial.atomic.muppet.Emitter
import financial.atomic.muppet.Muppet
import financial.atomic.muppet.Page
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.transact.receiver.TransactBroadcastReceiver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Creating an instance starts loading at once, because init launches setup work on the main
 * thread.
 */
class Transact(
    internal val context: Context,
    config: Config
): Emitter<JSONObject>() {
    internal val tag = "Transact"

    // Falls back to a theme that follows the system night mode
    private val config = config.copy(theme = config.theme ?: Config.Theme(dark = context.isNightModeActive()))

    /**
     * The lazy chain runs from _muppet to _browser, then on to page and controller, so the browser
     * only launches when page or controller is first touched, which happens in init.
     */
    private val _muppet by lazy { Muppet(context, "transact",  config.webContentsDebuggingEnabled) }

    private val _browser by lazy { _muppet.launch() }
    internal val page by lazy { _browser.newPage(NavigableView(this)) }
    private val controller by lazy { AutomationController(this, _browser, clearCookies = config.clearCookies)}
    /**
     * Created eagerly because setupTransactView exposes it to the page's JavaScript as
     * TransactEvents.
     */
    internal val _events = Events(this)

    /**
     * Work launched here stops when destroy() cancels the scope.
     */
    internal val _scope = CoroutineScope(Dispatchers.Default)

    internal val _storage by lazy { SecureStorage(this) }

    enum class Event(val value: String) {
        CLOSE("atomic-transact-close"),
        FINISH("atomic-transact-finish"),
        INTERACTION("atomic-transact-interaction"),
        OPEN_URL("atomic-transact-open-url"),
        DATA_REQUEST("atomic-transact-data-request"),
        AUTOMATION_HANDOFF("atomic-transact-automation-handoff"),

        AUTH_POLL("auth-poll"),
        DISMISS("atomic-transact-dismiss"),
        DOM_POLL("dom-poll"),
        EVALUATE_ON_DEVICE("evaluate-on-device"),
        EVALUATE_RESPONSE("sdk-evaluate-response"),
        EXIT_AUTH("sdk-exit-auth"),
        LOG("sdk-log"),
        INTERNAL_LOG("internal-log"),
        INTERNAL_INTERCEPTED_REQUEST("internal-intercepted-request"),
        INTERCEPTED_REQUEST("sdk-intercepted-request"),
        NATIVE_EVENT("sdk-native-event"),
        NETWORK_REQUEST_ON_DEVICE("network-request-on-device"),
        NETWORK_RESPONSE("sdk-network-response"),
        RR_WEB("rrweb-event"),
        RR_WEB_RESPONSE("sdk-rrweb-event"),
        SDK_ERROR("sdk-error"),
        STORAGE_GET("storage-get"),
        STORAGE_PUT("storage-put"),
        STORAGE_RESPONSE("sdk-storage-response"),
        UPDATE_URL("sdk-update-url"),
        UPDATE_DOM_STATE("sdk-update-dom-state"),
        USER_AUTHENTICATED("sdk-user-authenticated");

        companion object {
            /**
             * Matches the wire string, not the constant name, so "sdk-log" gives LOG; an unknown
             * string throws IllegalArgumentException rather than returning null.
             */
            fun byValue(value: String): Event {
                return Event.values().firstOrNull { event -> event.value == value } ?: throw IllegalArgumentException()
            }
        }
    }

    enum class SecurityLevel(val value: String) {
        HIGH_RISK("high-risk"),
        DEFAULT("default")
    }

    enum class Error(val value: String) {
        NAVIGATION_ERROR("navigation-error"),
        SIGNATURE_ERROR("signature-error")
    }

    /**
     * Closes the page and the controller before cancelling the scope.
     */
    fun destroy() {
        page.close()
        controller.close()
        _scope.cancel()
    }

    fun view(): View = _browser.view()

    init {
        // Handlers are registered before the page loads, so events sent while the page starts are
        // already routed; show() comes last, after the controller is initialised.
        _scope.launch(Dispatchers.Main) {
            controller.init()

            setupEvents()
            setupTransactView(this@Transact.config)

            show()
        }
    }

    internal suspend fun automationHandoff(data: JSONObject) {
        controller.handoff(data)
    }

    private suspend fun setupEvents() {
        // Forwards the event to the host app as a broadcast
        suspend fun broadcast(event: Emitter.Event<JSONObject>) {
            broadcastEvent(event)
        }

        on(Event.UPDATE_URL, false, UrlUpdateHandler(this)::invoke)
        // A handoff with no data goes to the controller as an empty JSON object.
        on(Event.AUTOMATION_HANDOFF, false) { event -> automationHandoff(event.data ?: JSONObject()) }
        on(Event.USER_AUTHENTICATED, false, UserAuthenticatedHandler(this)::invoke)
        on(Event.EVALUATE_RESPONSE, false, EvaluateResponseHandler(this)::invoke)
        on(Event.NETWORK_RESPONSE, false, NetworkResponseHandler(this)::invoke)
        on(Event.UPDATE_DOM_STATE, false, DomStateHandler(this)::invoke)
        on(Event.RR_WEB, false, RrWebResponseHandler(this)::invoke)
        on(Event.INTERNAL_INTERCEPTED_REQUEST, false, InterceptedRequestHandler(this)::invoke)
        on(Event.INTERNAL_LOG, false, LogEventHandler(this)::invoke)
        on(Event.STORAGE_RESPONSE, false, StorageResponseHandler(this)::invoke)
        on(Event.INTERACTION, false, PageEventHandler(this)::invoke)
        on(Event.SDK_ERROR, false, SdkErrorHandler(this)::invoke)

        // These four events are not handled here; they only go out to the host app as broadcasts.
        on(Event.CLOSE, false, ::broadcast)
        on(Event.FINISH, false, ::broadcast)
        on(Event.OPEN_URL, false, ::broadcast)
        on(Event.DATA_REQUEST, false, ::broadcast)
    }

    internal suspend fun setupTransactView(config: Config?) {
        // A null argument falls back to the instance config, whose theme has already been filled
        // in.
        val config = config ?: this.config
        // The token from config.token() is appended as the last path segment after "/initialize/".
        val url = "${config.environment.url}/initialize/${config.token()}"

        page.setJavaScriptEnabled(true)
        page.setDomStorageEnabled(true)

        page.exposeObject("TransactEvents", _events)

        // Registered before goto so the listener also sees the start of the first navigation.
        page.on(Page.Event.started, false, PageStartedListener(this, page, config)::invoke)

        page.goto(url)
    }

    fun broadcastEvent(event: Emitter.Event<JSONObject>) {
        // Throws for types that are not a known event
        val type = Event.valueOf(event.type)
        val data = event.data
        // Setting the package limits delivery to this app; the type extra holds the enum name, and
        // data holds the JSON text, which is "{}" when the event had no data.
        context.sendBroadcast(Intent(ACTION_EVENT).apply {
            `package` = context.applicationContext.packageName
            putExtra("type", type.name)
            putExtra("data", (data ?: JSONObject()).toString())
        })
    }

    /**
     * Only runs the script, because the empty callback ignores any result; with the default data
     * the page receives payload {}.
     */
    internal fun dispatchEvent(type: String, data: JSONObject = JSONObject()) {
        // type and data are spliced into JavaScript source: type sits inside single quotes, and
        // data is emitted as a JSON literal via toString.
        page.evaluate("""
            document.body.dispatchEvent(
                new CustomEvent('${Event.NATIVE_EVENT.value}', {
                    detail: { name: '$type', payload: $data }
                })
            )
        """) {}
    }

    internal suspend fun show() {
        // Hides the automation view so the Transact page is the visible one; showAutomation does
        // the reverse.
        controller.hide()

        page.bringToFront()
    }

    internal suspend fun showAutomation(): ViewPropertyAnimator {
        // Returns the controller's animator so the caller can attach to or chain the show
        // animation.
        return controller.show()
    }

    companion object {
        val ACTION_EVENT: String = "financial.atomic.transact.EVENT"

        /**
         * Replaces only the environment, then delegates with no receiver and no extra flags.
         */
        fun present(context: Context, config: Config, environment: Config.Environment) {
            present(context, config.copy(environment = environment))
        }

        fun present(
            context: Context,
            config: Config,
            broadcastReceiver: TransactBroadcastReceiver? = null,
            flags: Int = 0
        ) {
            // Used only when the caller's config has no theme, so an explicit theme always wins
            // over night mode.
            val theme = Config.Theme(dark = context.isNightModeActive())

            // Unregistering first keeps the same receiver from being registered twice across
            // repeated present calls.
            if (broadcastReceiver != null) {
                unregisterReceiver(context, broadcastReceiver)
                registerReceiver(context, broadcastReceiver)
            }

            context.startActivity(
                Intent(context, TransactActivity::class.java).apply {
                    // Caller flags are ORed with any flags already on the intent instead of
                    // replacing them.
                    setFlags(flags or this.flags)
                    putExtra("environment", config.environment.name)
                    // The token carries the config with its theme resolved, while environment and
                    // the boolean options are also sent as separate extras.
                    putExtra("token", config.copy(theme = config.theme ?: theme).token())
                    putExtra("clearCookies", config.clearCookies)
                    putExtra("nativeAuthentication", config.nativeAuthentication)
                    putExtra("webContentsDebuggingEnabled", config.webContentsDebuggingEnabled)
                },
                ActivityOptionsCompat.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()
            )
        }

        /**
         * Sends DISMISS by constant name on the same action and package as broadcastEvent, with an
         * empty JSON object as data.
         */
        fun close(context: Context) {
            context.sendBroadcast(Intent(ACTION_EVENT).apply {
                `package` = context.applicationContext.packageName
                putExtra("type", Event.DISMISS.name)
                putExtra("data", JSONObject().toString())
            })
        }

        /**
         * RECEIVER_NOT_EXPORTED keeps other apps from delivering ACTION_EVENT to this receiver.
         */
        fun registerReceiver(context: Context, broadcastReceiver: TransactBroadcastReceiver) {
            ContextCompat.registerReceiver(
                context,
                broadcastReceiver,
                IntentFilter(ACTION_EVENT),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        fun unregisterReceiver(context: Context, broadcastReceiver: TransactBroadcastReceiver) {
            // Android throws IllegalArgumentException for a receiver that is not registered, so
            // calling this first is harmless.
            try {
                context.unregisterReceiver(broadcastReceiver)
            } catch (error: IllegalArgumentException) {
                // ignore if already unregistered
            }
        }
    }
}
