// Stand-in for Expo's Promise (expo.modules.kotlin): the JS promise a module function settles. It
// settles once, as a JS promise does; later calls are ignored.
package expo.modules.kotlin

class Promise {
  var isSettled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  fun resolve(value: Any?) {
    if (!isSettled) this.value = value
    isSettled = true
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    if (!isSettled) {
      this.code = code
      this.message = message
    }
    isSettled = true
  }
}
