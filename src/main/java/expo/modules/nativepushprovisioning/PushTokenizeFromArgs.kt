/*
 * Pushes a card into the wallet by converting the module's PushTokenizeRequest from the argument
 * array into the tapandpay issuer API's PushTokenizeRequest and UserAddress objects. The promise,
 * read from index 1, is bound to a PushTokenizeResultListener before launch. The result then
 * returns under REQUEST_CODE_PUSH_TOKENIZE with a receiver in place.
 */
package expo.modules.nativepushprovisioning

import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest
import com.google.android.gms.tapandpay.issuer.UserAddress
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.EventListenerWithSenderAndPayload
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.jvm.functions.Function1

internal class PushTokenizeFromArgs(
  private val builder: ModuleDefinitionBuilder,
  private val module: PushProvisionAndroidModule
) : Function1<Array<Any?>, Unit> {
  override fun invoke(args: Array<Any?>) {
    // This is the module's own PushTokenizeRequest, not the imported builder class of the same
    // simple name. A wrong type at index 0 throws ClassCastException.
    val request = args[0] as PushProvisionAndroidModule.PushTokenizeRequest
    val promise = args[1] as Promise

    // Add result listener here
    builder.eventListeners[EventName.ON_ACTIVITY_RESULT] =
      EventListenerWithSenderAndPayload(EventName.ON_ACTIVITY_RESULT, PushTokenizeResultListener(promise))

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
