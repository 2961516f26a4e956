package financial.atomic.transact

import android.os.Build
import financial.atomic.events.JsonObjectSerializer
import financial.atomic.util.b64Encode
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * The Config holds the [Product] and [Environment] along with info on the Task being run.
 *
 * One of [publicToken] or [token] is used. When [token] is set, [token()][token] returns it as is; otherwise the
 * configuration is encoded into a token.
 *
 * @param product to be run in the flow.
 * @param environment to run against.
 * @param nativeAuthentication whether native authentication is enabled.
 * @param clearCookies whether cookies are cleared.
 * @param webContentsDebuggingEnabled whether debugging of the WebView contents is enabled.
 */
data class Config(
    val publicToken: String,
    val product: Product,
    val environment: Environment = Environment.PRODUCTION,
    val tasks: List<Task>? = null,
    val linkedAccount: String? = null,
    val additionalProduct: Product? = null,
    val distribution: Distribution? = null,
    val theme: Theme? = null,
    val deeplink: Deeplink? = null,
    val metadata: JSONObject? = null,
    val language: Language? = null,
    val search: Search? = null,
    val handoff: List<Handoff>? = null,
    val experiments: Experiments? = null,
    val nativeAuthentication: Boolean = true,
    val clearCookies: Boolean = false,
    val webContentsDebuggingEnabled: Boolean = false,
    private val token: String? = null
) {
    /**
     * This is built once, during construction, from the constructor values. [token] encodes this
     * snapshot rather than rereading the properties. inSdk is always true here.
     */
    private val tokenData = TokenData(
        publicToken = publicToken,
        product = product,
        inSdk = true,
        tasks = tasks?.map {
            // Each task's product is sent as its lowercase enum name, matching how [TokenData]
            // writes its own product.
            TaskData(
                product = it.product.name.lowercase(),
                distribution = it.distribution
            )
        },
        additionalProduct = additionalProduct,
        linkedAccount = linkedAccount,
        distribution = distribution,
        deeplink = deeplink,
        theme = theme,
        language = language,
        metadata = metadata,
        search = search,
        handoff = handoff,
        experiments = experiments,
        platform = Platform(
            name = "android",
            sdkVersion = "1.2.1-13",
            version = Build.VERSION.SDK_INT.toString(),
            systemVersion = Build.VERSION.SDK_INT.toString()
        )
    )

    /**
     * Token given by the caller; when set, [token] returns it instead of encoding [tokenData].
     */
    private var cachedToken = token

    /**
     * NONE stands for "no single product". The task-list and token constructors set it, and it is
     * written as "none".
     */
    enum class Product {
        NONE, BALANCE, DEPOSIT, VERIFY, IDENTIFY, WITHHOLD
    }

    /**
     * The constants are lowercase because their names are serialized as they stand, such as "en".
     */
    enum class Language { en, es }

    @Serializable
    data class TaskData(
        val product: String,
        val distribution: Distribution? = null
    )

    @Serializable
    data class Task(
        val product: Product,
        val distribution: Distribution? = null
    )

    @Serializable
    data class Distribution(
        val type: Type,
        val amount: Double? = null,
        val action: Action
    ) {
        /**
         * These names are serialized as they stand, so renaming a constant changes the JSON sent
         * in the token.
         */
        enum class Type { total, fixed, percent }
        enum class Action { create, update, delete }
    }

    /**
     * Each environment carries the base URL of the flow. The string constructor looks these up by
     * constant name, so only "PRODUCTION", "SANDBOX" or "LOCAL", in that exact case, are accepted;
     * any other name makes Environment.valueOf throw IllegalArgumentException.
     */
    enum class Environment(val url: String) {
        PRODUCTION("https://transact.payments.example"),
        SANDBOX("https://transact-sandbox.payments.example"),
        LOCAL("http://local.payments.example:4545")
    }

    @Serializable
    data class Deeplink(
        @Transient val step: Step = Step.EMPTY,
        val companyId: String? = null,
        val connectorId: String? = null,
        val companyName: String? = null
    ) {
        @SerialName("step")
        private var stepValue = Step.EMPTY.value

        /**
         * This copies the chosen step into the serialized field. Without it, every Deeplink would
         * encode the EMPTY step whatever the caller passed. Equality and copy() still go by the
         * transient step.
         */
        init {
            stepValue = step.value
        }

        enum class Step(val value: String) {
            SEARCH_COMPANY("search-company"),
            SEARCH_PAYROLL("search-payroll"),
            LOGIN_COMPANY("login-company"),
            LOGIN_PAYROLL("login-payroll"),
            EMPTY("")
        }
    }

    @Serializable
    data class Theme(
        val brandColor: String? = null,
        val overlayColor: String? = null,
        val dark: Boolean? = null
    )

    @Serializable
    data class Search(
        @Transient val tags: List<Tag> = listOf(),
        @Transient val excludedTags: List<Tag> = listOf()
    ) {
        /**
         * The string values, not the constant names, are what reach the token.
         */
        enum class Tag(val value: String) {
            PAYROLL_PROVIDER("payroll-provider"),
            UNEMPLOYMENT("unemployment"),
            GIG_ECONOMY("gig-economy")
        }

        @SerialName("tags")
        private var tagValues: MutableList<String> = mutableListOf()

        @SerialName("excludedTags")
        private var excludedTagValues: MutableList<String> = mutableListOf()

        /**
         * This fills the serialized lists from the enum lists in the given order, keeping
         * duplicates. For example, tags = [GIG_ECONOMY] gives tagValues = ["gig-economy"].
         */
        init {
            for (tag in tags) {
                tagValues.add(tag.value)
            }
            for (tag in excludedTags) {
                excludedTagValues.add(tag.value)
            }
        }
    }

    /**
     * Like the search tags, only the string value of each handoff point is serialized, through
     * [TokenData].
     */
    enum class Handoff(val value: String) {
        EXIT_PROMPT("exit-prompt"),
        AUTHENTICATION_SUCCESS("authentication-success"),
        HIGH_LATENCY("high-latency")
    }

    @Serializable
    data class Experiments(
        val fractionalDeposits: Boolean? = null,
        val unemploymentCarousel: Boolean? = null
    )

    @Serializable
    data class TokenData(
        val publicToken: String,
        @Transient val product: Product = Product.NONE,
        val tasks: List<TaskData>? = null,
        val additionalProduct: Product? = null,
        val linkedAccount: String? = null,
        val distribution: Distribution? = null,
        val deeplink: Deeplink? = null,
        val theme: Theme? = null,
        val language: Language? = null,
        @Serializable(with = JsonObjectSerializer::class) val metadata: JSONObject? = null,
        val search: Search? = null,
        @Transient val handoff: List<Handoff>? = null,
        val experiments: Experiments? = null,
        val inSdk: Boolean? = null,
        val platform: Platform
    ) {
        @SerialName("product")
        private var productName = Product.NONE.name.lowercase()

        @SerialName("handoff")
        private var handoffValues: List<String>? = null

        /**
         * This runs after the property initializers, so it overwrites the NONE defaults with the
         * values passed in.
         */
        init {
            productName = product.name.lowercase()
            // A null handoff list leaves handoffValues null, while an empty list gives an empty
            // list.
            if (handoff != null) {
                handoffValues = handoff.map { it.value }
            }
        }
    }

    @Serializable
    data class Platform(
        val name: String,
        val sdkVersion: String,
        val version: String,
        val systemVersion: String
    )

    /**
     * Returns the given token, or the token data serialized to JSON and Base64 encoded.
     *
     * @return the token
     */
    @ExperimentalSerializationApi
    fun token(): String {
        /**
         * A token given to the string constructor wins. Otherwise a new string is encoded from
         * [tokenData] on every call and is not stored.
         */
        return cachedToken ?: Json.encodeToString(tokenData).b64Encode()
    }

    /**
     * @param publicToken public token of the session.
     * @param product to be run in the flow.
     * @param environment to run against.
     * @param linkedAccount linked account of the task.
     * @param additionalProduct product added to the flow.
     * @param distribution how the amount is distributed.
     * @param deeplink step of the flow to open directly.
     * @param theme colors and dark mode of the flow.
     * @param metadata attached to the task.
     * @param language used instead of the device language.
     * @param search tags to modify search results.
     * @param handoff list of handoff points.
     * @param experiments to enable.
     * @param nativeAuthentication whether native authentication is enabled.
     * @param clearCookies whether cookies are cleared.
     * @param webContentsDebuggingEnabled whether debugging of the WebView contents is enabled.
     */
    constructor(
        publicToken: String,
        product: Product,
        environment: Environment = Environment.PRODUCTION,
        linkedAccount: String? = null,
        additionalProduct: Product? = null,
        distribution: Distribution? = null,
        theme: Theme? = null,
        deeplink: Deeplink? = null,
        metadata: JSONObject? = null,
        language: Language? = null,
        search: Search? = null,
        handoff: List<Handoff>? = null,
        experiments: Experiments? = null,
        nativeAuthentication: Boolean = true,
        clearCookies: Boolean = false,
        webContentsDebuggingEnabled: Boolean = false
    ) : this(
        publicToken = publicToken,
        product = product,
        environment = environment,
        nativeAuthentication = nativeAuthentication,
        clearCookies = clearCookies,
        webContentsDebuggingEnabled = webContentsDebuggingEnabled,
        linkedAccount = linkedAccount,
        additionalProduct = additionalProduct,
        distribution = distribution,
        theme = theme,
        deeplink = deeplink,
        metadata = metadata,
        language = language,
        search = search,
        handoff = handoff,
        experiments = experiments,
        token = null,
    )

    /**
     * @param publicToken public token of the session.
     * @param tasks run in the flow; the product is [Product.NONE].
     * @param environment to run against.
     * @param linkedAccount linked account of the task.
     * @param additionalProduct product added to the flow.
     * @param distribution how the amount is distributed.
     * @param deeplink step of the flow to open directly.
     * @param theme colors and dark mode of the flow.
     * @param metadata attached to the task.
     * @param language used instead of the device language.
     * @param search tags to modify search results.
     * @param handoff list of handoff points.
     * @param experiments to enable.
     * @param nativeAuthentication whether native authentication is enabled.
     * @param clearCookies whether cookies are cleared.
     * @param webContentsDebuggingEnabled whether debugging of the WebView contents is enabled.
     */
    constructor(
        publicToken: String,
        tasks: List<Task>,
        environment: Environment = Environment.PRODUCTION,
        linkedAccount: String? = null,
        additionalProduct: Product? = null,
        distribution: Distribution? = null,
        theme: Theme? = null,
        deeplink: Deeplink? = null,
        metadata: JSONObject? = null,
        language: Language? = null,
        search: Search? = null,
        handoff: List<Handoff>? = null,
        experiments: Experiments? = null,
        nativeAuthentication: Boolean = true,
        clearCookies: Boolean = false,
        webContentsDebuggingEnabled: Boolean = false
    ) : this(
        publicToken = publicToken,
        product = Product.NONE,
        environment = environment,
        tasks = tasks,
        linkedAccount = linkedAccount,
        additionalProduct = additionalProduct,
        distribution = distribution,
        theme = theme,
        deeplink = deeplink,
        metadata = metadata,
        language = language,
        search = search,
        handoff = handoff,
        experiments = experiments,
        nativeAuthentication = nativeAuthentication,
        clearCookies = clearCookies,
        webContentsDebuggingEnabled = webContentsDebuggingEnabled
    )

    /**
     * @param token returned as is by [token()][token].
     * @param environment name of the [Environment] to run against.
     * @param clearCookies whether cookies are cleared.
     * @param webContentsDebuggingEnabled whether debugging of the WebView contents is enabled.
     * @param nativeAuthentication whether native authentication is enabled.
     */
    constructor(
        token: String,
        environment: String,
        clearCookies: Boolean = false,
        webContentsDebuggingEnabled: Boolean = false,
        nativeAuthentication: Boolean = true
    ) : this(
        publicToken = "",
        product = Product.NONE,
        environment = Environment.valueOf(environment),
        nativeAuthentication = nativeAuthentication,
        clearCookies = clearCookies,
        webContentsDebuggingEnabled = webContentsDebuggingEnabled,
        token = token
    )
}
