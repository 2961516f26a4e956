/*
 * Asks the tap-and-pay client to delete a token. A DeleteTokenRequest and then the promise are
 * read from indices 0 and 1 of the argument array. The promise goes to a DeleteTokenResultListener
 * installed before launch.
 */
package expo.modules.nativepushprovisioning

import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.EventListenerWithSenderAndPayload
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.jvm.functions.Function1

internal class DeleteTokenFromArgs(
  private val builder: ModuleDefinitionBuilder,
  private val module: PushProvisionAndroidModule
) : Function1<Array<Any?>, Unit> {
  override fun invoke(args: Array<Any?>) {
    val request = args[0] as PushProvisionAndroidModule.DeleteTokenRequest
    val promise = args[1] as Promise

    // Add result listener here
    builder.eventListeners[EventName.ON_ACTIVITY_RESULT] =
      EventListenerWithSenderAndPayload(EventName.ON_ACTIVITY_RESULT, DeleteTokenResultListener(promise))

    // requireNotNull throws IllegalArgumentException when currentActivity is null. The token is
    // identified by the request's reference id and the raw value of its provider.
    module.tapAndPayClient.requestDeleteToken(
      requireNotNull(module.appContext.currentActivity),
      request.tokenReferenceId,
      request.tokenServiceProvider.value,
      REQUEST_CODE_DELETE_TOKEN
    )
  }
}
