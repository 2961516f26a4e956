/*
 * Tests the Expo module through a Robolectric activity and an AppContext host. js calls module
 * functions and returns promises. When the module starts a wallet screen for a result, answer
 * settles it: TapAndPay.answerScreen builds the user's reply and host.onActivityResult hands it
 * back. The tests cover the module definition, the dataChanged event while observed, the default
 * NFC app, wallet and token queries, routing of results by request code, conversion of request
 * maps, and rejection codes.
 */
package expo.modules.nativepushprovisioning

import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.pm.PackageManager.FEATURE_NFC_HOST_CARD_EMULATION
import android.nfc.cardemulation.CardEmulation.CATEGORY_PAYMENT
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tapandpay.TapAndPay
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCardEmulation
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class PushProvisionAndroidModuleTest {
  private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
  private val host = AppContext().apply { currentActivity = activity }
  private val js = host.load(PushProvisionAndroidModule())
  /**
   * network is given as the double 4.0, the form a JS number may arrive in; the request check
   * reads it back as the int 4.
   */
  private val card = mapOf(
    "displayName" to "Visa 4242", "lastDigits" to "4242", "network" to 4.0, "tokenServiceProvider" to 4,
    "opaquePaymentCard" to "opc", "isTransit" to true, "userAddress" to mapOf("name" to "Ann")
  )
  private val ref = mapOf("tokenReferenceId" to "ref1", "tokenServiceProvider" to 4)

  /** The user answers the wallet screen just started; the host hands the result to the module. */
  private fun answer(accept: Boolean = true, code: Int? = null) {
    // Takes the screen most recently started for a result, so each call is answered once.
    val started = shadowOf(activity).nextStartedActivityForResult
    val result = TapAndPay.answerScreen(activity, started.intent, accept)
    // code lets a test deliver the result under a request code other than the one the screen was
    // started with.
    host.onActivityResult(activity, code ?: started.requestCode, result.resultCode, result.resultData)
  }

  /**
   * The screen is answered before the promise is handed back, so its value can be read at once.
   */
  private fun call(name: String, vararg args: Any?, accept: Boolean = true) =
    js.call(name, *args).also { answer(accept) }

  private fun push() = call("pushTokenize", card).value as String

  private fun tokens() = js.call("listTokens").value as List<*>

  private fun assertRejects(code: String, p: Promise) = assertEquals(code, p.code)

  @Test
  fun nameEventsAndConstants() {
    assertEquals("PushProvisionAndroid", js.definition.name)
    assertEquals(listOf("dataChanged"), js.definition.events)
    val c = js.definition.constants
    assertEquals(15002, c["TAP_AND_PAY_NO_ACTIVE_WALLET"])
    // Each enum entry is exported as a constant named after the entry and holding its value.
    PushProvisionAndroidModule.TokenProvider.entries.forEach { assertEquals(it.value, c[it.name]) }
    PushProvisionAndroidModule.CardNetwork.entries.forEach { assertEquals(it.value, c[it.name]) }
    PushProvisionAndroidModule.TokenState.entries.forEach { assertEquals(it.value, c[it.name]) }
  }

  @Test
  fun dataChangesReachJsWhileObserved() {
    // Worked count: createWallet while observing gives one event; after stopObserving, push adds
    // none, so the count stays 1.
    var events = 0
    js.addListener("dataChanged") { events++ }
    js.call("startObserving")
    call("createWallet")
    assertEquals(1, events)
    js.call("stopObserving")
    push()
    assertEquals(1, events)
  }

  @Test
  fun defaultNfcApp() {
    ShadowNfcAdapter.setNfcHardwareExists(true)
    shadowOf(activity.packageManager).setSystemFeature(FEATURE_NFC_HOST_CARD_EMULATION, true)
    // False until the default payment service is set to the Google Pay HCE component.
    assertEquals(false, js.call("isGooglePayDefaultNfcApp").value)
    val service = ComponentName("com.google.android.gms", GOOGLE_PAY_TP_HCE_SERVICE)
    ShadowCardEmulation.setDefaultServiceForCategory(service, CATEGORY_PAYMENT)
    assertEquals(true, js.call("isGooglePayDefaultNfcApp").value)
    assertEquals(true, js.call("setGooglePayDefaultNfcApp").value)
    // Setting the default app opens the NFC payment settings screen.
    assertEquals(Settings.ACTION_NFC_PAYMENT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
  }

  @Test
  fun walletIds() {
    // Before any wallet exists, activeWalletId rejects with ERR_UNEXPECTED, while environment
    // rejects with the no-active-wallet status 15002.
    assertRejects("ERR_UNEXPECTED", js.call("activeWalletId"))
    assertRejects("15002", js.call("environment"))
    call("createWallet")
    val id = js.call("activeWalletId").value as String
    assertNotNull(js.call("environment").value)
    assertNotNull(js.call("getLinkingToken", id).value)
    // A linking token for an id that is not the active wallet's also rejects with 15002.
    assertRejects("15002", js.call("getLinkingToken", "other"))
    // Two calls give the same hardware id.
    assertEquals(js.call("stableHardwareId").value, js.call("stableHardwareId").value)
  }

  @Test
  fun tokenStatusAndLookups() {
    val id = push()
    assertEquals(5, js.call("getTokenStatus", mapOf("tokenProvider" to 4, "token" to id)).value)
    val asked = mapOf("identifier" to "4242", "issuerName" to "Visa 4242", "network" to 4, "tokenServiceProvider" to 4)
    // The identifier is matched against the pushed card's last digits 4242, so "1111" is not
    // tokenized.
    assertEquals(true, js.call("isTokenized", asked).value)
    assertEquals(false, js.call("isTokenized", asked + ("identifier" to "1111")).value)
    assertEquals(id, (tokens().single() as Map<*, *>)["issuerTokenId"])
  }

  @Test
  fun viewToken() {
    val id = push()
    assertEquals(true, js.call("viewToken", mapOf("issuerTokenId" to id, "tokenServiceProvider" to 4)).value)
    // viewToken starts an intent sender request with request code 0.
    assertEquals(0, shadowOf(activity).lastIntentSenderRequest.requestCode)
    // Without a tokenServiceProvider the request rejects with ERR_UNEXPECTED.
    assertRejects("ERR_UNEXPECTED", js.call("viewToken", mapOf("issuerTokenId" to "x")))
  }

  @Test
  fun createWallet() {
    assertEquals(true, call("createWallet").value)
    assertNotNull(js.call("activeWalletId").value)
  }

  @Test
  fun pushTokenize() {
    val id = push()
    val token = tokens().single() as Map<*, *>
    // The token's fields come from the card: displayName becomes issuerName, lastDigits becomes
    // fpanLastFour, and the double network 4.0 comes back as 4.
    assertEquals(listOf(id, "Visa 4242", "4242", 4, 4), listOf("issuerTokenId", "issuerName", "fpanLastFour", "network", "tokenServiceProvider").map { token[it] })
  }

  @Test
  fun deleteSelectAndTokenize() {
    val first = push()
    // tokenize resolves with the request's tokenReferenceId.
    assertEquals("ref1", call("tokenize", ref + ("displayName" to "Card")).value)
    assertEquals(true, call("requestSelectToken", ref).value)
    // Selecting the second token makes it the default and clears the first.
    assertEquals(listOf(false, true), tokens().map { (it as Map<*, *>)["isDefaultToken"] })
    assertEquals(true, call("requestDeleteToken", ref).value)
    // Deleting the referenced token leaves only the pushed one.
    assertEquals(listOf(first), tokens().map { (it as Map<*, *>)["issuerTokenId"] })
  }

  @Test
  fun resultListenersActOnTheirOwnRequestCodeAndRejectWithTheResultCode() {
    val p = js.call("createWallet")
    // A result under the push request code leaves the create-wallet promise pending; RESULT_OK
    // with no data on its own code then resolves it to true.
    answer(code = REQUEST_CODE_PUSH_TOKENIZE)
    assertFalse(p.isSettled)
    host.onActivityResult(activity, REQUEST_CODE_CREATE_WALLET, RESULT_OK, null)
    assertEquals(true, p.value)
    // A declined screen rejects with the result code as text, here "0".
    assertRejects("0", call("pushTokenize", card, accept = false))
    // No token matches ref, so deletion rejects with 15003.
    assertRejects("15003", call("requestDeleteToken", ref))
  }

  @Test
  fun requestMapsBecomeRecordsWithEnumsByValue() {
    js.call("pushTokenize", card)
    val asked = shadowOf(activity).nextStartedActivityForResult.intent.extras!!
    // The request map becomes extras: network and tokenServiceProvider as ints, isTransit as a
    // boolean, and userAddress as a nested bundle.
    assertEquals(listOf(4, 4, true), listOf(asked.getInt("network"), asked.getInt("tokenServiceProvider"), asked.getBoolean("isTransit")))
    assertEquals("Ann", asked.getBundle("userAddress")!!.getString("name"))
    // A userAddress field that was not given defaults to "".
    assertEquals("", asked.getBundle("userAddress")!!.getString("postalCode"))
    js.call("requestSelectToken", mapOf("tokenReferenceId" to "r"))
    // A request without tokenServiceProvider sends tsp 3.
    assertEquals(3, shadowOf(activity).nextStartedActivityForResult.intent.getIntExtra("tsp", 0))
    // 10 is not a provider value, so the request rejects with ERR_UNEXPECTED.
    assertRejects("ERR_UNEXPECTED", js.call("requestSelectToken", ref + ("tokenServiceProvider" to 10)))
  }

  @Test
  fun failedWalletTasksRejectWithTheStatusCode() {
    val p = js.call("getTokenStatus", mapOf("tokenProvider" to 4, "token" to "missing"))
    // A failed wallet task rejects with its status code as the code and its message as the
    // message.
    assertEquals(listOf("15003", "Token missing not found"), listOf(p.code, p.message))
  }

  @Test
  fun noActivityRejects() {
    // With no current activity, each function that needs a screen rejects with ERR_NO_ACTIVITY.
    host.currentActivity = null
    for (f in listOf("createWallet", "setGooglePayDefaultNfcApp")) assertRejects("ERR_NO_ACTIVITY", js.call(f))
    assertRejects("ERR_NO_ACTIVITY", js.call("pushTokenize", card))
    for (f in listOf("requestDeleteToken", "requestSelectToken", "tokenize")) assertRejects("ERR_NO_ACTIVITY", js.call(f, ref))
  }
}
