/*
 * Launches wallet creation on the current activity, taking the promise as the only element of the
 * argument array and handing it to a result listener that is registered first, so the later
 * activity result has somewhere to go.
 */
package expo.modules.nativepushprovisioning

import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.EventListenerWithSenderAndPayload
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.jvm.functions.Function1

internal class CreateWalletFromArgs(
  private val builder: ModuleDefinitionBuilder,
  private val module: PushProvisionAndroidModule
) : Function1<Array<Any?>, Unit> {
  override fun invoke(args: Array<Any?>) {
    // Any other first element throws ClassCastException.
    val promise = args[0] as Promise

    // Add result listener here
    builder.eventListeners[EventName.ON_ACTIVITY_RESULT] =
      EventListenerWithSenderAndPayload(EventName.ON_ACTIVITY_RESULT, CreateWalletResultListener(promise))

    module.tapAndPayClient.createWallet(
      requireNotNull(module.appContext.currentActivity),
      REQUEST_CODE_CREATE_WALLET
    )
  }
}
