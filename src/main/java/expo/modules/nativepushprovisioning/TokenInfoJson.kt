package expo.modules.nativepushprovisioning

import com.google.android.gms.tapandpay.issuer.TokenInfo

/**
 * The token's fields as a map, which JS receives as an object.
 */
fun TokenInfo.toJson(): Map<String, Any?> = mapOf(
  "issuerTokenId" to issuerTokenId,
  "issuerName" to issuerName,
  "fpanLastFour" to fpanLastFour,
  "network" to network,
  "tokenServiceProvider" to tokenServiceProvider,
  "tokenState" to tokenState,
  "isDefaultToken" to isDefaultToken
)
