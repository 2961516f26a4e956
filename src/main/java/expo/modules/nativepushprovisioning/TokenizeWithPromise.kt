/*
 * Launches the library's tokenize flow for an existing token reference, with a TokenizeRequest at
 * index 0 and the promise as a parameter. That promise is first bound to a TokenizeResultListener
 * for the activity result.
 */
package expo.modules.nativepushprovisioning

import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.EventListenerWithSenderAndPayload
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.jvm.functions.Function2

internal class TokenizeWithPromise(
  private val builder: ModuleDefinitionBuilder,
  private val module: PushProvisionAndroidModule
) : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val request = args[0] as PushProvisionAndroidModule.TokenizeRequest

    // Add result listener here
    builder.eventListeners[EventName.ON_ACTIVITY_RESULT] =
      EventListenerWithSenderAndPayload(EventName.ON_ACTIVITY_RESULT, TokenizeResultListener(promise))

    // Unlike push tokenize, no card data or address is sent. Only the reference id, provider
    // value, display name and network value go to the client, in that order.
    module.tapAndPayClient.tokenize(
      requireNotNull(module.appContext.currentActivity),
      request.tokenReferenceId,
      request.tokenServiceProvider.value,
      request.displayName,
      request.network.value,
      REQUEST_CODE_TOKENIZE
    )
  }
}
