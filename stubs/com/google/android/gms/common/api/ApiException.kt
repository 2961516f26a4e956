// Stand-in for Google Play services' ApiException and Status (com.google.android.gms.common.api):
// a failed call's status code and message.
package com.google.android.gms.common.api

class Status(val statusCode: Int, val statusMessage: String?)

class ApiException(val status: Status) : Exception("${status.statusCode}: ${status.statusMessage}") {
  val statusCode get() = status.statusCode
}
