/*
 * Builds and launches the same push-tokenize request as the args-array variant, taking the promise
 * as a parameter instead of from the array. The whole request object, nested address included, is
 * built before pushTokenize is called.
 */
package expo.modules.nativepushprovisioning

import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest
import com.google.android.gms.tapandpay.issuer.UserAddress
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.EventListenerWithSenderAndPayload
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.jvm.functions.Function2

internal class PushTokenizeWithPromise(
  private val builder: ModuleDefinitionBuilder,
  private val module: PushProvisionAndroidModule
) : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // Index 0 must hold the module's PushTokenizeRequest. Its name matches the imported tapandpay
    // class, so the qualified name is what keeps the two apart.
    val request = args[0] as PushProvisionAndroidModule.PushTokenizeRequest

    // Add result listener here
    builder.eventListeners[EventName.ON_ACTIVITY_RESULT] =
      EventListenerWithSenderAndPayload(EventName.ON_ACTIVITY_RESULT, PushTokenizeResultListener(promise))

    // Every field is copied one-to-one with no checks or defaults. The library receives the raw
    // .value of network and tokenServiceProvider, and the opaque card string as UTF-8 bytes.
    module.tapAndPayClient.pushTokenize(
      requireNotNull(module.appContext.currentActivity),
      PushTokenizeRequest.Builder()
        .setDisplayName(request.displayName)
        .setIsTransit(request.isTransit)
        .setLastDigits(request.lastDigits)
        .setNetwork(request.network.value)
        .setOpaquePaymentCard(request.opaquePaymentCard.encodeToByteArray())
        .setTokenServiceProvider(request.tokenServiceProvider.value)
        .setUserAddress(
          UserAddress.Builder()
            .setAddress1(request.userAddress.address1)
            .setAddress2(request.userAddress.address2)
            .setAdministrativeArea(request.userAddress.administrativeArea)
            .setCountryCode(request.userAddress.countryCode)
            .setLocality(request.userAddress.locality)
            .setName(request.userAddress.name)
            .setPhoneNumber(request.userAddress.phoneNumber)
            .setPostalCode(request.userAddress.postalCode)
            .build()
        )
        .build(),
      REQUEST_CODE_PUSH_TOKENIZE
    )
  }
}
