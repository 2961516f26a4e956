// Stand-in for Google Play services' TapAndPay and TapAndPayClient (com.google.android.gms.tapandpay):
// a plain wallet on this device, kept in memory per application. Its screens are started for a
// result; answerScreen plays the user on one and gives the result the wallet returns.
package com.google.android.gms.tapandpay

import android.app.Activity
import android.app.Application
import android.app.Instrumentation.ActivityResult
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tapandpay.issuer.IsTokenizedRequest
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest
import com.google.android.gms.tapandpay.issuer.TokenInfo
import com.google.android.gms.tapandpay.issuer.TokenStatus
import com.google.android.gms.tapandpay.issuer.ViewTokenRequest
import com.google.android.gms.tasks.Task
import java.util.UUID
import java.util.WeakHashMap

object TapAndPay {
  const val EXTRA_ISSUER_TOKEN_ID = "extra_issuer_token_id"
  internal const val NO_ACTIVE_WALLET = 15002
  internal const val TOKEN_NOT_FOUND = 15003
  /**
   * Wallets live only in memory, keyed weakly by application, so the wallet id and every token are
   * gone when the process ends, unlike Google Wallet, which keeps them on the device.
   */
  private val wallets = WeakHashMap<Application, Wallet>()

  fun interface DataChangedListener {
    fun onDataChanged()
  }

  fun getClient(activity: Activity) = TapAndPayClient(wallets.getOrPut(activity.application) { Wallet(activity.application) })

  /** The user on a wallet screen [screen] started from [activity]: [accept] or back out. */
  fun answerScreen(activity: Activity, screen: Intent, accept: Boolean): ActivityResult {
    if (!accept) return ActivityResult(Activity.RESULT_CANCELED, null)
    val wallet = getClient(activity).wallet
    val x = screen.extras ?: Bundle()
    val data = Intent()
    when (screen.action) {
      "createWallet" -> wallet.create()
      "pushTokenize" -> {
        wallet.create()
        val token = TokenInfo(
          UUID.randomUUID().toString(), x.getString("displayName")!!, x.getString("lastDigits")!!,
          x.getInt("network"), x.getInt("tokenServiceProvider")
        )
        token.isDefaultToken = wallet.tokens.isEmpty()
        wallet.tokens += token
        data.putExtra(EXTRA_ISSUER_TOKEN_ID, token.issuerTokenId)
      }
      "tokenize" -> {
        wallet.create()
        val id = x.getString("id")!!
        val token = wallet.find(id, x.getInt("tsp"))
          ?: TokenInfo(id, x.getString("displayName")!!, "", x.getInt("network"), x.getInt("tsp")).also { wallet.tokens += it }
        token.tokenState = TokenInfo.TOKEN_STATE_ACTIVE
        data.putExtra(EXTRA_ISSUER_TOKEN_ID, id)
      }
      else -> {
        val token = wallet.find(x.getString("id"), x.getInt("tsp")) ?: return ActivityResult(TOKEN_NOT_FOUND, null)
        if (screen.action == "requestDeleteToken") wallet.tokens -= token
        else wallet.tokens.forEach { it.isDefaultToken = it === token }
      }
    }
    wallet.listeners.forEach { it.onDataChanged() }
    return ActivityResult(Activity.RESULT_OK, data)
  }
}

internal class Wallet(val app: Application) {
  var id: String? = null
  /**
   * A fresh random id for each wallet object, so it differs after every process start, unlike Play
   * services, whose stable hardware id stays fixed on the device.
   */
  val hardwareId = UUID.randomUUID().toString()
  val environment = if (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "SANDBOX" else "PROD"
  val tokens = mutableListOf<TokenInfo>()
  val listeners = mutableSetOf<TapAndPay.DataChangedListener>()

  fun create() {
    if (id == null) id = UUID.randomUUID().toString()
  }

  fun walletId() = id ?: throw ApiException(Status(TapAndPay.NO_ACTIVE_WALLET, "No active wallet"))

  fun find(id: String?, tsp: Int) = tokens.find { it.issuerTokenId == id && it.tokenServiceProvider == tsp }
}

class TapAndPayClient internal constructor(internal val wallet: Wallet) {
  val activeWalletId get() = Task.of { wallet.walletId() }
  val environment get() = Task.of { wallet.walletId().let { wallet.environment } }
  val stableHardwareId get() = Task.of { wallet.hardwareId }

  fun registerDataChangedListener(listener: TapAndPay.DataChangedListener) {
    wallet.listeners += listener
  }

  fun removeDataChangedListener(listener: TapAndPay.DataChangedListener) {
    wallet.listeners -= listener
  }

  /** A one-time token linking [walletId], the active wallet, to the issuer's account. */
  fun getLinkingToken(walletId: String) = Task.of {
    if (walletId != wallet.walletId()) throw ApiException(Status(TapAndPay.NO_ACTIVE_WALLET, "No wallet $walletId"))
    UUID.randomUUID().toString()
  }

  fun getTokenStatus(tsp: Int, issuerTokenId: String) = Task.of { TokenStatus(token(issuerTokenId, tsp).tokenState) }

  fun isTokenized(request: IsTokenizedRequest) = Task.of {
    wallet.tokens.any {
      it.fpanLastFour == request.identifier && it.issuerName == request.issuerName &&
        it.network == request.network && it.tokenServiceProvider == request.tokenServiceProvider
    }
  }

  fun listTokens() = Task.of { wallet.walletId().let { wallet.tokens.toList() } }

  fun viewToken(request: ViewTokenRequest) = Task.of {
    val token = token(request.issuerTokenId, request.tokenServiceProvider)
    val intent = Intent("viewToken").putExtra("id", token.issuerTokenId)
    PendingIntent.getActivity(wallet.app, 0, intent, PendingIntent.FLAG_IMMUTABLE)
  }

  fun createWallet(activity: Activity, requestCode: Int) = screen(activity, Intent("createWallet"), requestCode)

  fun pushTokenize(activity: Activity, request: PushTokenizeRequest, requestCode: Int) =
    screen(activity, Intent("pushTokenize").putExtras(request.bundle), requestCode)

  fun requestDeleteToken(activity: Activity, issuerTokenId: String, tsp: Int, requestCode: Int) =
    screen(activity, Intent("requestDeleteToken").putExtra("id", issuerTokenId).putExtra("tsp", tsp), requestCode)

  fun requestSelectToken(activity: Activity, issuerTokenId: String, tsp: Int, requestCode: Int) =
    screen(activity, Intent("requestSelectToken").putExtra("id", issuerTokenId).putExtra("tsp", tsp), requestCode)

  fun tokenize(activity: Activity, issuerTokenId: String, tsp: Int, displayName: String, network: Int, requestCode: Int) =
    screen(
      activity,
      Intent("tokenize").putExtra("id", issuerTokenId).putExtra("tsp", tsp).putExtra("displayName", displayName)
        .putExtra("network", network),
      requestCode
    )

  /**
   * Only answerScreen answers these bare actions; Play services opens its own wallet screens here.
   */
  private fun screen(activity: Activity, intent: Intent, requestCode: Int) = activity.startActivityForResult(intent, requestCode)

  private fun token(id: String?, tsp: Int) =
    wallet.find(id, tsp) ?: throw ApiException(Status(TapAndPay.TOKEN_NOT_FOUND, "Token $id not found"))
}
