// Stand-in for Google Play services' tapandpay issuer types (com.google.android.gms.tapandpay.issuer):
// requests are kept as Bundles the wallet screens receive; TokenInfo and TokenStatus are what the
// wallet holds.
package com.google.android.gms.tapandpay.issuer

import android.os.Bundle

class UserAddress internal constructor(val bundle: Bundle) {
  class Builder {
    private val b = Bundle()
    fun setName(v: String) = apply { b.putString("name", v) }
    fun setAddress1(v: String) = apply { b.putString("address1", v) }
    fun setAddress2(v: String) = apply { b.putString("address2", v) }
    fun setAdministrativeArea(v: String) = apply { b.putString("administrativeArea", v) }
    fun setLocality(v: String) = apply { b.putString("locality", v) }
    fun setCountryCode(v: String) = apply { b.putString("countryCode", v) }
    fun setPhoneNumber(v: String) = apply { b.putString("phoneNumber", v) }
    fun setPostalCode(v: String) = apply { b.putString("postalCode", v) }
    fun build() = UserAddress(b)
  }
}

class PushTokenizeRequest internal constructor(val bundle: Bundle) {
  class Builder {
    private val b = Bundle()
    fun setOpaquePaymentCard(v: ByteArray) = apply { b.putByteArray("opaquePaymentCard", v) }
    fun setNetwork(v: Int) = apply { b.putInt("network", v) }
    fun setTokenServiceProvider(v: Int) = apply { b.putInt("tokenServiceProvider", v) }
    fun setDisplayName(v: String) = apply { b.putString("displayName", v) }
    fun setIsTransit(v: Boolean) = apply { b.putBoolean("isTransit", v) }
    fun setLastDigits(v: String) = apply { b.putString("lastDigits", v) }
    fun setUserAddress(v: UserAddress) = apply { b.putBundle("userAddress", v.bundle) }
    fun build() = PushTokenizeRequest(b)
  }
}

class IsTokenizedRequest internal constructor(
  val identifier: String?,
  val issuerName: String?,
  val network: Int,
  val tokenServiceProvider: Int
) {
  class Builder {
    private var identifier: String? = null
    private var issuerName: String? = null
    private var network = 0
    private var tsp = 0
    fun setIdentifier(v: String) = apply { identifier = v }
    fun setIssuerName(v: String) = apply { issuerName = v }
    fun setNetwork(v: Int) = apply { network = v }
    fun setTokenServiceProvider(v: Int) = apply { tsp = v }
    fun build() = IsTokenizedRequest(identifier, issuerName, network, tsp)
  }
}

class ViewTokenRequest internal constructor(val issuerTokenId: String?, val tokenServiceProvider: Int) {
  class Builder {
    private var id: String? = null
    private var tsp = 0
    fun setIssuerTokenId(v: String) = apply { id = v }
    fun setTokenServiceProvider(v: Int) = apply { tsp = v }
    fun build() = ViewTokenRequest(id, tsp)
  }
}

/**
 * Only the state is kept, without the selection flag that Play services' TokenStatus also reports.
 */
class TokenStatus internal constructor(val tokenState: Int)

/**
 * Carries fewer fields than Play services' TokenInfo, which also gives the device account number's
 * last four digits, among others.
 */
class TokenInfo internal constructor(
  val issuerTokenId: String,
  val issuerName: String,
  val fpanLastFour: String,
  val network: Int,
  val tokenServiceProvider: Int
) {
  var tokenState = TOKEN_STATE_ACTIVE
    internal set
  var isDefaultToken = false
    internal set

  internal companion object {
    const val TOKEN_STATE_ACTIVE = 5
  }
}
