@file:JvmName("RequestSender")

package financial.atomic.automation

import financial.atomic.muppet.Page
import financial.atomic.transact.Transact
import org.json.JSONObject

/**
 * Sends the provided request; sets up response emit.
 * @param page Page; Muppet to render pages
 * @param params JSONObject.
 * @param userAgent optional user agent applied to the page before the request
 *
 * the message content should be
 * {
 *    script: string,
 *    axiosParameters: string,
 *    messageUUID: string
 * }
 *
 * script is evaluated in the page; its result is emitted back as the network response
 *
 * axiosParameters should be a json string of the request parameters; a
 * User-Agent in its headers is applied to the page
 *
 * messageUUID should be a uuid to tie the request to the response
 *
 */
suspend fun request(page: Page, params: JSONObject, userAgent: String? = null) {
    // getString throws if a key is missing, so all three fields are required.
    val script: String = params.getString("script")
    val axiosParameters: String = params.getString("axiosParameters")
    val messageUUID: String = params.getString("messageUUID")
    val parameters: JSONObject = JSONObject(axiosParameters)

    if (userAgent != null)
        page.setUserAgent(userAgent)

    // Applied after the userAgent argument, so a User-Agent header in either case takes
    // precedence.
    parameters.optJSONObject("headers")?.let { headersObject ->
        val newUserAgent = headersObject.optString("User-Agent").ifEmpty { headersObject.optString("user-agent") }
        if (newUserAgent.isNotEmpty())
            page.setUserAgent(newUserAgent)
    }

    // The script runs as an async function body, so it may await; fields of its returned object
    // are sent with messageUUID added, through TransactEvents rather than evaluate's result.
    page.evaluate(
        """(async () => {
        (async () => { $script })()
        .then(result => {
          TransactEvents.emit('${Transact.Event.NETWORK_RESPONSE.value}', JSON.stringify({
            ...result,
            messageUUID: '${messageUUID}'
          }))
        })
    })()"""
    )
}
