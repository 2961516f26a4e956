/*
 * Deletes a token like the args-array variant, but receives the promise as a separate parameter,
 * so the array only needs the DeleteTokenRequest at index 0.
 */
package expo.modules.nativepushprovisioning

import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.EventListenerWithSenderAndPayload
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.jvm.functions.Function2

internal class DeleteTokenWithPromise(
  private val builder: ModuleDefinitionBuilder,
  private val module: PushProvisionAndroidModule
) : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val request = args[0] as PushProvisionAndroidModule.DeleteTokenRequest

    // Add result listener here
    builder.eventListeners[EventName.ON_ACTIVITY_RESULT] =
      EventListenerWithSenderAndPayload(EventName.ON_ACTIVITY_RESULT, DeleteTokenResultListener(promise))

    // REQUEST_CODE_DELETE_TOKEN tags this launch so its activity result can be told apart from the
    // create, select, tokenize and push-tokenize launches, which pass their own named codes.
    module.tapAndPayClient.requestDeleteToken(
      requireNotNull(module.appContext.currentActivity),
      request.tokenReferenceId,
      request.tokenServiceProvider.value,
      REQUEST_CODE_DELETE_TOKEN
    )
  }
}
