/*
 * Launches the same select-token request as the args-array variant, but the promise is a
 * parameter, so the array holds only the SelectTokenRequest.
 */
package expo.modules.nativepushprovisioning

import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.EventListenerWithSenderAndPayload
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.jvm.functions.Function2

internal class SelectTokenWithPromise(
  private val builder: ModuleDefinitionBuilder,
  private val module: PushProvisionAndroidModule
) : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val request = args[0] as PushProvisionAndroidModule.SelectTokenRequest

    // Add result listener here
    builder.eventListeners[EventName.ON_ACTIVITY_RESULT] =
      EventListenerWithSenderAndPayload(EventName.ON_ACTIVITY_RESULT, SelectTokenResultListener(promise))

    // The provider travels as its raw .value alongside the reference id, which is passed
    // unchanged. A null currentActivity makes requireNotNull throw IllegalArgumentException.
    module.tapAndPayClient.requestSelectToken(
      requireNotNull(module.appContext.currentActivity),
      request.tokenReferenceId,
      request.tokenServiceProvider.value,
      REQUEST_CODE_SELECT_TOKEN
    )
  }
}
