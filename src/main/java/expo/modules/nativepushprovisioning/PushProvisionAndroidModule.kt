/*
 * Bridges the Google Tap and Pay issuer client to JavaScript as the Expo module
 * PushProvisionAndroid. Record classes receive JS request objects, whose enum fields arrive as the
 * integer constants exported here and are read back into enums whose values go to the client's
 * builders. Query functions get a client from the current activity, call it, and settle the
 * promise from the returned task's success and failure listeners. UI flows instead check the
 * Android version and the activity, then hand the promise to a WithPromise helper. startObserving
 * and stopObserving share one listener that emits dataChanged.
 */
package expo.modules.nativepushprovisioning

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.nfc.NfcManager
import android.nfc.cardemulation.CardEmulation
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tapandpay.TapAndPayClient
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.Enumerable

const val COMPONENT_NAME = "PushProvisionAndroid"
const val DATA_CHANGED_EVENT = "dataChanged"
/**
 * Tags for activity results, so a returning result can be matched to the flow that started it; the
 * values must stay distinct from each other.
 */
const val REQUEST_CODE_PUSH_TOKENIZE = 1
const val REQUEST_CODE_CREATE_WALLET = 2
const val REQUEST_CODE_DELETE_TOKEN = 3
const val REQUEST_CODE_SELECT_TOKEN = 4
const val REQUEST_CODE_TOKENIZE = 5
const val REQUEST_CODE_SET_DEFAULT_NFC_APP = 6
/**
 * Class name of the host card emulation service; isGooglePayDefaultNfcApp pairs it with the
 * package com.google.android.gms to build the ComponentName it checks.
 */
const val GOOGLE_PAY_TP_HCE_SERVICE = "com.google.android.gms.tapandpay.hce.service.TpHceService"

class PushProvisionAndroidModule : Module() {
  /**
   * Each constant carries the integer that the client's builders expect, and Expo converts a JS
   * number to the constant with that value. For example, JS passes 4, the field becomes
   * TOKEN_PROVIDER_VISA, and 4 goes back to the builder.
   */
  enum class TokenProvider(val value: Int) : Enumerable {
    TOKEN_PROVIDER_AMEX(2),
    TOKEN_PROVIDER_MASTERCARD(3),
    TOKEN_PROVIDER_VISA(4),
    TOKEN_PROVIDER_DISCOVER(5),
    TOKEN_PROVIDER_EFTPOS(6),
    TOKEN_PROVIDER_INTERAC(7),
    TOKEN_PROVIDER_OBERTHUR(8),
    TOKEN_PROVIDER_PAYPAL(9),
    TOKEN_PROVIDER_JCB(13),
    TOKEN_PROVIDER_ELO(14),
    TOKEN_PROVIDER_GEMALTO(15),
    TOKEN_PROVIDER_MIR(16)
  }

  /**
   * Numbered apart from TokenProvider: AMEX is 1 here but 2 as a provider, so passing a
   * TOKEN_PROVIDER constant where a network is expected selects a different network.
   */
  enum class CardNetwork(val value: Int) : Enumerable {
    CARD_NETWORK_AMEX(1),
    CARD_NETWORK_DISCOVER(2),
    CARD_NETWORK_MASTERCARD(3),
    CARD_NETWORK_VISA(4),
    CARD_NETWORK_INTERAC(5),
    CARD_NETWORK_PRIVATE_LABEL(6),
    CARD_NETWORK_EFTPOS(7),
    CARD_NETWORK_MAESTRO(8),
    CARD_NETWORK_ID(9),
    CARD_NETWORK_QUICPAY(10),
    CARD_NETWORK_JCB(11),
    CARD_NETWORK_ELO(12),
    CARD_NETWORK_MIR(13)
  }

  /**
   * Not read from JS requests; its values match the tokenState integers that getTokenStatus
   * resolves with, so JS can compare them against the TOKEN_STATE constants.
   */
  enum class TokenState(val value: Int) : Enumerable {
    TOKEN_STATE_UNTOKENIZED(1),
    TOKEN_STATE_PENDING(2),
    TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION(3),
    TOKEN_STATE_SUSPENDED(4),
    TOKEN_STATE_ACTIVE(5),
    TOKEN_STATE_FELICA_PENDING_PROVISIONING(6)
  }

  class ViewTokenRequest : Record {
    @Field
    val issuerTokenId: String = ""

    @Field
    val tokenServiceProvider: TokenProvider = TokenProvider.TOKEN_PROVIDER_MASTERCARD
  }

  class IsTokenizedRequest : Record {
    @Field
    val identifier: String = ""

    @Field
    val issuerName: String = ""

    @Field
    val network: CardNetwork = CardNetwork.CARD_NETWORK_MASTERCARD

    @Field
    val tokenServiceProvider: TokenProvider = TokenProvider.TOKEN_PROVIDER_MASTERCARD
  }

  class UserAddress : Record {
    @Field
    val address1: String = ""

    @Field
    val address2: String = ""

    @Field
    val administrativeArea: String = ""

    @Field
    val countryCode: String = ""

    @Field
    val locality: String = ""

    @Field
    val name: String = ""

    @Field
    val phoneNumber: String = ""

    @Field
    val postalCode: String = ""
  }

  class PushTokenizeRequest : Record {
    @Field
    val displayName: String = ""

    @Field
    val lastDigits: String = ""

    @Field
    val network: CardNetwork = CardNetwork.CARD_NETWORK_MASTERCARD

    @Field
    val opaquePaymentCard: String = ""

    @Field
    val tokenServiceProvider: TokenProvider = TokenProvider.TOKEN_PROVIDER_MASTERCARD

    /**
     * The setter is private, so only Expo's record conversion writes this flag; Kotlin code
     * outside the record can only read it.
     */
    @Field
    var isTransit: Boolean = false
      private set

    /**
     * Converted as a nested record; if JS omits it, every address field is an empty string.
     */
    @Field
    val userAddress: UserAddress = UserAddress()
  }

  /**
   * The provider key here is tokenProvider, not tokenServiceProvider as in the other requests, so
   * JS must use this name for this call.
   */
  class GetTokenStatusRequest : Record {
    @Field
    val tokenProvider: TokenProvider = TokenProvider.TOKEN_PROVIDER_MASTERCARD

    @Field
    val token: String = ""
  }

  class TokenizeRequest : Record {
    @Field
    val tokenReferenceId: String = ""

    @Field
    val tokenServiceProvider: TokenProvider = TokenProvider.TOKEN_PROVIDER_MASTERCARD

    @Field
    val displayName: String = ""

    @Field
    val network: CardNetwork = CardNetwork.CARD_NETWORK_MASTERCARD
  }

  class SelectTokenRequest : Record {
    @Field
    val tokenReferenceId: String = ""

    @Field
    val tokenServiceProvider: TokenProvider = TokenProvider.TOKEN_PROVIDER_MASTERCARD
  }

  class DeleteTokenRequest : Record {
    @Field
    val tokenReferenceId: String = ""

    @Field
    val tokenServiceProvider: TokenProvider = TokenProvider.TOKEN_PROVIDER_MASTERCARD
  }

  /**
   * A single instance, so stopObserving removes exactly the listener that startObserving
   * registered. Each change emits dataChanged with no payload.
   */
  private val listener: TapAndPay.DataChangedListener = TapAndPay.DataChangedListener { sendEvent(DATA_CHANGED_EVENT) }

  /**
   * Builds a new client from the current activity on every access. With no activity,
   * requireNotNull throws before any promise is settled, so these calls fail with that exception
   * rather than ERR_NO_ACTIVITY.
   */
  val tapAndPayClient: TapAndPayClient
    get() {
      val activity = requireNotNull(appContext.currentActivity)
      return TapAndPay.getClient(activity)
    }

  override fun definition() = ModuleDefinition {
    // JS looks up the module by this name.
    Name(COMPONENT_NAME)

    // Declaring the event here is what lets the shared listener send it to JS.
    Events(DATA_CHANGED_EVENT)

    // Each constant is the value of the enum constant of the same name; JS passes these constants
    // back and they are read into the enums.
    Constants(
      "TOKEN_PROVIDER_AMEX" to TokenProvider.TOKEN_PROVIDER_AMEX.value,
      "TOKEN_PROVIDER_MASTERCARD" to TokenProvider.TOKEN_PROVIDER_MASTERCARD.value,
      "TOKEN_PROVIDER_VISA" to TokenProvider.TOKEN_PROVIDER_VISA.value,
      "TOKEN_PROVIDER_DISCOVER" to TokenProvider.TOKEN_PROVIDER_DISCOVER.value,
      "TOKEN_PROVIDER_EFTPOS" to TokenProvider.TOKEN_PROVIDER_EFTPOS.value,
      "TOKEN_PROVIDER_INTERAC" to TokenProvider.TOKEN_PROVIDER_INTERAC.value,
      "TOKEN_PROVIDER_OBERTHUR" to TokenProvider.TOKEN_PROVIDER_OBERTHUR.value,
      "TOKEN_PROVIDER_PAYPAL" to TokenProvider.TOKEN_PROVIDER_PAYPAL.value,
      "TOKEN_PROVIDER_JCB" to TokenProvider.TOKEN_PROVIDER_JCB.value,
      "TOKEN_PROVIDER_ELO" to TokenProvider.TOKEN_PROVIDER_ELO.value,
      "TOKEN_PROVIDER_GEMALTO" to TokenProvider.TOKEN_PROVIDER_GEMALTO.value,
      "TOKEN_PROVIDER_MIR" to TokenProvider.TOKEN_PROVIDER_MIR.value,
      "CARD_NETWORK_AMEX" to CardNetwork.CARD_NETWORK_AMEX.value,
      "CARD_NETWORK_DISCOVER" to CardNetwork.CARD_NETWORK_DISCOVER.value,
      "CARD_NETWORK_MASTERCARD" to CardNetwork.CARD_NETWORK_MASTERCARD.value,
      "CARD_NETWORK_VISA" to CardNetwork.CARD_NETWORK_VISA.value,
      "CARD_NETWORK_INTERAC" to CardNetwork.CARD_NETWORK_INTERAC.value,
      "CARD_NETWORK_PRIVATE_LABEL" to CardNetwork.CARD_NETWORK_PRIVATE_LABEL.value,
      "CARD_NETWORK_EFTPOS" to CardNetwork.CARD_NETWORK_EFTPOS.value,
      "CARD_NETWORK_MAESTRO" to CardNetwork.CARD_NETWORK_MAESTRO.value,
      "CARD_NETWORK_ID" to CardNetwork.CARD_NETWORK_ID.value,
      "CARD_NETWORK_QUICPAY" to CardNetwork.CARD_NETWORK_QUICPAY.value,
      "CARD_NETWORK_JCB" to CardNetwork.CARD_NETWORK_JCB.value,
      "CARD_NETWORK_ELO" to CardNetwork.CARD_NETWORK_ELO.value,
      "CARD_NETWORK_MIR" to CardNetwork.CARD_NETWORK_MIR.value,
      "TOKEN_STATE_UNTOKENIZED" to TokenState.TOKEN_STATE_UNTOKENIZED.value,
      "TOKEN_STATE_PENDING" to TokenState.TOKEN_STATE_PENDING.value,
      "TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION" to TokenState.TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION.value,
      "TOKEN_STATE_SUSPENDED" to TokenState.TOKEN_STATE_SUSPENDED.value,
      "TOKEN_STATE_ACTIVE" to TokenState.TOKEN_STATE_ACTIVE.value,
      "TOKEN_STATE_FELICA_PENDING_PROVISIONING" to TokenState.TOKEN_STATE_FELICA_PENDING_PROVISIONING.value,
      "TAP_AND_PAY_RESULT_OK" to Activity.RESULT_OK,
      "TAP_AND_PAY_RESULT_CANCELED" to Activity.RESULT_CANCELED,
      "TAP_AND_PAY_NO_ACTIVE_WALLET" to 15002,
      "TAP_AND_PAY_TOKEN_NOT_FOUND" to 15003,
      "TAP_AND_PAY_INVALID_TOKEN_STATE" to 15004,
      "TAP_AND_PAY_ATTESTATION_ERROR" to 15005,
      "TAP_AND_PAY_UNAVAILABLE" to 15009,
      "TAP_AND_PAY_SAVE_CARD_ERROR" to 15019,
      "TAP_AND_PAY_INELIGIBLE_FOR_TOKENIZATION" to 15021,
      "TAP_AND_PAY_TOKENIZATION_DECLINED" to 15022,
      "TAP_AND_PAY_CHECK_ELIGIBILITY_ERROR" to 15023,
      "TAP_AND_PAY_TOKENIZE_ERROR" to 15024,
      "TAP_AND_PAY_TOKEN_ACTIVATION_REQUIRED" to 15025,
      "TAP_AND_PAY_PAYMENT_CREDENTIALS_DELIVERY_TIMEOUT" to 15026,
      "TAP_AND_PAY_USER_CANCELED_FLOW" to 15027,
      "TAP_AND_PAY_ENROLL_FOR_VIRTUAL_CARDS_FAILED" to 15028,
    )

    // Each call registers the same listener instance; it fails the same way as every client call
    // when no activity is present.
    AsyncFunction("startObserving") {
      tapAndPayClient.registerDataChangedListener(listener)
    }

    // Removes the instance registered by startObserving; this works because both calls use the
    // same listener field.
    AsyncFunction("stopObserving") {
      tapAndPayClient.removeDataChangedListener(listener)
    }

    // Checks whether Google Pay's host card emulation service is the default handler for the
    // payment category.
    AsyncFunction("isGooglePayDefaultNfcApp") { promise: Promise ->
      val nfcAdapter = (appContext.currentActivity?.getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter
      // Google Pay's host card emulation service must be the default handler for payments
      val isDefault = CardEmulation.getInstance(nfcAdapter).isDefaultServiceForCategory(
        ComponentName(
          "com.google.android.gms",
          GOOGLE_PAY_TP_HCE_SERVICE
        ),
        CardEmulation.CATEGORY_PAYMENT
      )
      // Resolves true only when that exact component is the default for payments; any other
      // default app gives false.
      promise.resolve(isDefault)
    }

    // Opens the system NFC settings for the user to choose the default payment app. It resolves as
    // soon as the screen starts, so JS must call isGooglePayDefaultNfcApp again to learn what the
    // user chose.
    AsyncFunction("setGooglePayDefaultNfcApp") { promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("ERR_NO_ACTIVITY", "Activity is not available", null)
        return@AsyncFunction
      }

      // KITKAT is API 19; below it the call rejects before any intent is built.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        promise.reject("ERR_UNEXPECTED_ANDROID", "Android version is lower than 4.4", null)
        return@AsyncFunction
      }

      // On API 21 or higher it opens the NFC payment settings screen; on API 19 and 20 it falls
      // back to the general NFC settings.
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Intent(Settings.ACTION_NFC_PAYMENT_SETTINGS)
      } else {
        Intent(Settings.ACTION_NFC_SETTINGS)
      }

      // Request code 0 is none of the REQUEST_CODE constants.
      activity.startActivityForResult(intent, 0)
      promise.resolve(true)
    }

    // Resolves with the wallet id. Every failure is rejected as ERR_UNEXPECTED, unlike
    // environment, which exposes the ApiException status code.
    AsyncFunction("activeWalletId") { promise: Promise ->
      tapAndPayClient.activeWalletId
        .addOnSuccessListener { promise.resolve(it) }
        .addOnFailureListener { promise.reject("ERR_UNEXPECTED", it.message, it) }
    }

    // Failures go through EnvironmentFailureListener, so JS gets the numeric status code as its
    // error code.
    AsyncFunction("environment") { promise: Promise ->
      tapAndPayClient.environment
        .addOnSuccessListener { promise.resolve(it) }
        .addOnFailureListener(EnvironmentFailureListener(promise))
    }

    // The id from JS is passed to the client unchanged; the token string or status error comes
    // back through the two listener classes.
    AsyncFunction("getLinkingToken") { id: String, promise: Promise ->
      tapAndPayClient.getLinkingToken(id)
        .addOnSuccessListener(LinkingTokenSuccessListener(promise))
        .addOnFailureListener(LinkingTokenFailureListener(promise))
    }

    // Resolves with the hardware id string or rejects with the ApiException status code as text.
    AsyncFunction("stableHardwareId") { promise: Promise ->
      tapAndPayClient.stableHardwareId
        .addOnSuccessListener(StableHardwareIdSuccessListener(promise))
        .addOnFailureListener(StableHardwareIdFailureListener(promise))
    }

    // Sends the provider's integer and the token, then resolves with the tokenState integer,
    // comparable to the TOKEN_STATE constants.
    AsyncFunction("getTokenStatus") { request: GetTokenStatusRequest, promise: Promise ->
      tapAndPayClient
        .getTokenStatus(request.tokenProvider.value, request.token)
        .addOnSuccessListener(TokenStatusSuccessListener(promise))
        .addOnFailureListener(TokenStatusFailureListener(promise))
    }

    // Uses the library's IsTokenizedRequest by its full name, because the record here has the same
    // simple name. The promise resolves with the boolean result.
    AsyncFunction("isTokenized") { request: IsTokenizedRequest, promise: Promise ->
      tapAndPayClient
        .isTokenized(
          com.google.android.gms.tapandpay.issuer.IsTokenizedRequest.Builder()
            .setIdentifier(request.identifier)
            .setIssuerName(request.issuerName)
            .setNetwork(request.network.value)
            .setTokenServiceProvider(request.tokenServiceProvider.value)
            .build()
        )
        .addOnSuccessListener { promise.resolve(it) }
        .addOnFailureListener { promise.reject("ERR_UNEXPECTED", it.message, it) }
    }

    // Each TokenInfo is converted with toJson before resolving; an empty token list resolves to an
    // empty list.
    AsyncFunction("listTokens") { promise: Promise ->
      tapAndPayClient.listTokens()
        .addOnSuccessListener { tokenInfos ->
          val jsonTokenInfos = tokenInfos.map { it.toJson() }
          promise.resolve(jsonTokenInfos)
        }
        .addOnFailureListener { promise.reject("ERR_UNEXPECTED", it.message, it) }
    }

    // The client returns an intent sender instead of data; the success listener launches it in the
    // current activity.
    AsyncFunction("viewToken") { request: ViewTokenRequest, promise: Promise ->
      tapAndPayClient
        .viewToken(
          com.google.android.gms.tapandpay.issuer.ViewTokenRequest.Builder()
            .setIssuerTokenId(request.issuerTokenId)
            .setTokenServiceProvider(request.tokenServiceProvider.value)
            .build()
        )
        .addOnSuccessListener { result ->
          (appContext.currentActivity as AppCompatActivity?)?.let {
            // Resolves true as soon as the screen is launched, not when the user leaves it; if no
            // activity is present, the promise is rejected instead.
            it.startIntentSenderForResult(result.intentSender, 0, null, 0, 0, 0)
            promise.resolve(true)
          } ?: promise.reject("ERR_UNEXPECTED", "Error showing view token", null)
        }
        .addOnFailureListener { promise.reject("ERR_UNEXPECTED", it.message, it) }
    }

    // This checks the version before the activity, unlike setGooglePayDefaultNfcApp. On API 18
    // with no activity, this call rejects ERR_UNEXPECTED_ANDROID, while that one rejects
    // ERR_NO_ACTIVITY.
    AsyncFunction("createWallet") { promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        promise.reject("ERR_UNEXPECTED_ANDROID", "Android version is lower than 4.4", null)
        return@AsyncFunction
      }

      // The activity is read only for this check; the helper is given the module, not the
      // activity.
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("ERR_NO_ACTIVITY", "Activity is not available", null)
        return@AsyncFunction
      }
      // The outcome arrives later as an activity result with REQUEST_CODE_CREATE_WALLET, which
      // CreateWalletWithPromise's result listener settles the promise from.
      CreateWalletWithPromise(this, this@PushProvisionAndroidModule).invoke(arrayOf(), promise)
    }

    // Needs API 19, the same as createWallet. The whole request record, including the nested
    // address, is passed as the only argument.
    AsyncFunction("pushTokenize") { request: PushTokenizeRequest, promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        promise.reject("ERR_UNEXPECTED_ANDROID", "Android version is lower than 4.4", null)
        return@AsyncFunction
      }

      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("ERR_NO_ACTIVITY", "Activity is not available", null)
        return@AsyncFunction
      }

      // PushTokenizeWithPromise builds the wallet's request and settles the promise from the
      // activity result with REQUEST_CODE_PUSH_TOKENIZE.
      PushTokenizeWithPromise(this, this@PushProvisionAndroidModule).invoke(arrayOf(request), promise)
    }

    // Needs API 21 (LOLLIPOP), a higher minimum than pushTokenize and createWallet, which need API
    // 19.
    AsyncFunction("requestDeleteToken") { request: DeleteTokenRequest, promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        promise.reject("ERR_UNEXPECTED_ANDROID", "Android version is lower than 5.0", null)
        return@AsyncFunction
      }

      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("ERR_NO_ACTIVITY", "Activity is not available", null)
        return@AsyncFunction
      }
      // The deletion outcome is delivered as an activity result tagged REQUEST_CODE_DELETE_TOKEN;
      // DeleteTokenWithPromise's result listener settles the promise from it.
      DeleteTokenWithPromise(this, this@PushProvisionAndroidModule).invoke(arrayOf(request), promise)
    }

    // Same checks and order as requestDeleteToken: version first, then activity.
    AsyncFunction("requestSelectToken") { request: SelectTokenRequest, promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        promise.reject("ERR_UNEXPECTED_ANDROID", "Android version is lower than 5.0", null)
        return@AsyncFunction
      }

      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("ERR_NO_ACTIVITY", "Activity is not available", null)
        return@AsyncFunction
      }
      // The selection outcome is delivered as an activity result tagged REQUEST_CODE_SELECT_TOKEN;
      // SelectTokenWithPromise's result listener settles the promise from it.
      SelectTokenWithPromise(this, this@PushProvisionAndroidModule).invoke(arrayOf(request), promise)
    }

    // Same minimum of API 21 as requestDeleteToken and requestSelectToken, with the request record
    // as the only argument.
    AsyncFunction("tokenize") { request: TokenizeRequest, promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        promise.reject("ERR_UNEXPECTED_ANDROID", "Android version is lower than 5.0", null)
        return@AsyncFunction
      }

      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("ERR_NO_ACTIVITY", "Activity is not available", null)
        return@AsyncFunction
      }
      // The tokenize outcome is delivered as an activity result tagged REQUEST_CODE_TOKENIZE;
      // TokenizeWithPromise's result listener settles the promise from it.
      TokenizeWithPromise(this, this@PushProvisionAndroidModule).invoke(arrayOf(request), promise)
    }
  }
}
