/*
 * Resolves the getLinkingToken promise with the string that the Tap and Pay task produced.
 */
package expo.modules.nativepushprovisioning

import com.google.android.gms.tasks.OnSuccessListener

import expo.modules.kotlin.Promise

class LinkingTokenSuccessListener(private val promise: Promise) : OnSuccessListener<String> {
  override fun onSuccess(result: String) {
    promise.resolve(result)
  }
}
