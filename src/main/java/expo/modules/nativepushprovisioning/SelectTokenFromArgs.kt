/*
 * Launches the library's select-token request for the token named by a SelectTokenRequest's
 * reference id and provider. The request and then the promise are read from indices 0 and 1 of the
 * argument array.
 */
package expo.modules.nativepushprovisioning

import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.EventListenerWithSenderAndPayload
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.jvm.functions.Function1

internal class SelectTokenFromArgs(
  private val builder: ModuleDefinitionBuilder,
  private val module: PushProvisionAndroidModule
) : Function1<Array<Any?>, Unit> {
  override fun invoke(args: Array<Any?>) {
    val request = args[0] as PushProvisionAndroidModule.SelectTokenRequest
    val promise = args[1] as Promise

    // Add result listener here
    builder.eventListeners[EventName.ON_ACTIVITY_RESULT] =
      EventListenerWithSenderAndPayload(EventName.ON_ACTIVITY_RESULT, SelectTokenResultListener(promise))

    // The SelectTokenResultListener holding the promise is installed first, since the outcome
    // comes back only later via ON_ACTIVITY_RESULT, tagged with REQUEST_CODE_SELECT_TOKEN.
    module.tapAndPayClient.requestSelectToken(
      requireNotNull(module.appContext.currentActivity),
      request.tokenReferenceId,
      request.tokenServiceProvider.value,
      REQUEST_CODE_SELECT_TOKEN
    )
  }
}
