/*
 * Rejects the getTokenStatus promise on task failure. An ApiException supplies its status code as
 * a string and its status message; any other exception supplies its toString and message as the
 * error.
 */
package expo.modules.nativepushprovisioning

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnFailureListener

import expo.modules.kotlin.Promise

class TokenStatusFailureListener(private val promise: Promise) : OnFailureListener {
  override fun onFailure(error: Exception) {
    if (error is ApiException) {
      promise.reject(
              error.statusCode.toString(),
              error.status.statusMessage,
              error
      )
    } else {
      promise.reject(
              error.toString(),
              error.message,
              error
      )
    }
  }
}
