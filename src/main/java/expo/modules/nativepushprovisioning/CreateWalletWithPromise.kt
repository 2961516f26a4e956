/*
 * Does the same wallet-creation launch, but the promise arrives as its own parameter and the
 * argument array is ignored.
 */
package expo.modules.nativepushprovisioning

import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.EventListenerWithSenderAndPayload
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.jvm.functions.Function2

internal class CreateWalletWithPromise(
  private val builder: ModuleDefinitionBuilder,
  private val module: PushProvisionAndroidModule
) : Function2<Array<Any?>, Promise, Unit> {
  /**
   * Assigning into eventListeners replaces any ON_ACTIVITY_RESULT listener an earlier call
   * installed, so only the latest promise is held under that key.
   */
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // Add result listener here
    builder.eventListeners[EventName.ON_ACTIVITY_RESULT] =
      EventListenerWithSenderAndPayload(EventName.ON_ACTIVITY_RESULT, CreateWalletResultListener(promise))

    module.tapAndPayClient.createWallet(
      requireNotNull(module.appContext.currentActivity),
      REQUEST_CODE_CREATE_WALLET
    )
  }
}
