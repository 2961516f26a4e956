/*
 * Plays the JavaScript side against the push provisioning module inside a Robolectric activity.
 * Each call returns a promise, and wallet screens are answered by hand and fed back through the
 * host's activity result. The first promise's value is reused as the token in a later call, so the
 * calls must run in this order.
 */
package expo.modules.nativepushprovisioning

import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tapandpay.TapAndPay
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Expo host's part: loads PushProvisionAndroid and calls it as a JS app would: mvn -q test -Dtest=PushProvisioningExample */
@RunWith(RobolectricTestRunner::class)
class PushProvisioningExample {
  /**
   * Only the promise's code is checked, so any promise without one is printed as resolved with its
   * value.
   */
  private fun show(call: String, p: Promise) =
    println("$call -> " + if (p.code == null) "resolved ${p.value}" else "rejected ${p.code}: ${p.message}")

  @Test
  fun run() {
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val host = AppContext().apply { currentActivity = activity }
    val js = host.load(PushProvisionAndroidModule())
    println("loaded ${js.definition.name}")

    val card = mapOf(
      "opaquePaymentCard" to "opaque-card-from-issuer", "displayName" to "Example Visa", "lastDigits" to "4242",
      "network" to 4, "tokenServiceProvider" to 4, "userAddress" to mapOf("name" to "Ann Lee", "countryCode" to "US")
    )
    val pushed = js.call("pushTokenize", card)
    val screen = shadowOf(activity).nextStartedActivityForResult
    println("wallet screen started: ${screen.intent.action}, request code ${screen.requestCode}; the user accepts")
    val answer = TapAndPay.answerScreen(activity, screen.intent, true)
    // Must run before show, so that the pushTokenize promise has been settled by the result
    // carrying the started screen's request code.
    host.onActivityResult(activity, screen.requestCode, answer.resultCode, answer.resultData)
    show("pushTokenize", pushed)

    show("listTokens", js.call("listTokens"))
    show("getTokenStatus", js.call("getTokenStatus", mapOf("tokenProvider" to 4, "token" to pushed.value)))
    val asked = mapOf("identifier" to "4242", "issuerName" to "Example Visa", "network" to 4, "tokenServiceProvider" to 4)
    show("isTokenized", js.call("isTokenized", asked))

    // With the activity cleared, the next call shows how a call settles when no screen can be
    // started.
    host.currentActivity = null
    show("createWallet with no activity", js.call("createWallet"))
  }
}
