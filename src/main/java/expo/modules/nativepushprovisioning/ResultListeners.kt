package expo.modules.nativepushprovisioning

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tapandpay.TapAndPay
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload

/**
 * Settles the promise from the wallet's activity result that carries this listener's request code;
 * results for other request codes are left alone. RESULT_OK resolves with [value] of the result's
 * data; any other result code rejects with that code, which JS compares with the TAP_AND_PAY_*
 * constants.
 */
internal abstract class ResultListener(
  private val promise: Promise,
  private val requestCode: Int
) : (Activity, OnActivityResultPayload) -> Unit {
  /**
   * Listeners that only report success resolve with true.
   */
  open fun value(data: Intent?): Any? = true

  override fun invoke(activity: Activity, payload: OnActivityResultPayload) {
    // Every result listener sees every activity result. Only the one whose request code matches
    // settles its promise.
    if (payload.requestCode != requestCode) return
    if (payload.resultCode == Activity.RESULT_OK) {
      promise.resolve(value(payload.data))
    } else {
      // The code is the raw result code as a string; RESULT_CANCELED gives "0".
      promise.reject(payload.resultCode.toString(), "Wallet result code ${payload.resultCode}", null)
    }
  }
}

/**
 * Create, delete and select resolve with true on RESULT_OK.
 */
internal class CreateWalletResultListener(promise: Promise) : ResultListener(promise, REQUEST_CODE_CREATE_WALLET)

internal class DeleteTokenResultListener(promise: Promise) : ResultListener(promise, REQUEST_CODE_DELETE_TOKEN)

internal class SelectTokenResultListener(promise: Promise) : ResultListener(promise, REQUEST_CODE_SELECT_TOKEN)

/** Resolves with the issuer token id the wallet returns. */
internal class PushTokenizeResultListener(promise: Promise) : ResultListener(promise, REQUEST_CODE_PUSH_TOKENIZE) {
  /**
   * When there is no data or no token id extra, the promise resolves with null.
   */
  override fun value(data: Intent?) = data?.getStringExtra(TapAndPay.EXTRA_ISSUER_TOKEN_ID)
}

/** Resolves with the issuer token id the wallet returns. */
internal class TokenizeResultListener(promise: Promise) : ResultListener(promise, REQUEST_CODE_TOKENIZE) {
  override fun value(data: Intent?) = data?.getStringExtra(TapAndPay.EXTRA_ISSUER_TOKEN_ID)
}
