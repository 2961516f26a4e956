/*
 * Rejects the promise of the environment call when its task fails. An ApiException gives its
 * status code as text and its status message, so status 15002 becomes code "15002"; any other
 * exception gives its toString and message.
 */
package expo.modules.nativepushprovisioning

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnFailureListener

import expo.modules.kotlin.Promise

class EnvironmentFailureListener(private val promise: Promise) : OnFailureListener {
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
