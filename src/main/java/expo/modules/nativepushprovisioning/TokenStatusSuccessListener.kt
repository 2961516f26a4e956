/*
 * Resolves the getTokenStatus promise with only the integer tokenState from the returned
 * TokenStatus, which matches one of the exported TOKEN_STATE constants.
 */
package expo.modules.nativepushprovisioning

import com.google.android.gms.tapandpay.issuer.TokenStatus
import com.google.android.gms.tasks.OnSuccessListener

import expo.modules.kotlin.Promise

class TokenStatusSuccessListener(private val promise: Promise) : OnSuccessListener<TokenStatus> {
  override fun onSuccess(tokenStatus: TokenStatus) {
    promise.resolve(tokenStatus.tokenState)
  }
}
