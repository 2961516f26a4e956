// Stand-in for Expo's Module, ModuleDefinition and ModuleDefinitionBuilder
// (expo.modules.kotlin.modules): what a module declares, kept for the host to call.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.EventListenerWithSenderAndPayload
import expo.modules.kotlin.events.EventName

abstract class Module {
  lateinit var appContext: AppContext
  internal var holder: ModuleHolder? = null

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    holder?.emit(name, body)
  }

  abstract fun definition(): ModuleDefinitionBuilder
}

/**
 * Gives back the builder itself, where Expo gives built ModuleDefinitionData.
 */
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  var name = ""
  val events = mutableListOf<String>()
  val constants = mutableMapOf<String, Any?>()
  /** Each function's argument types (the promise aside) and its body. */
  val functions = mutableMapOf<String, Pair<List<Class<*>>, (Array<Any?>, Promise) -> Unit>>()
  val eventListeners = mutableMapOf<EventName, EventListenerWithSenderAndPayload<*, *>>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun Constants(vararg pairs: Pair<String, Any?>) {
    constants += pairs
  }

  /** Resolves with what the body returns. */
  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = emptyList<Class<*>>() to { _, promise -> promise.resolve(body()) }
  }

  /** [body] takes the promise; generic so that a body without parameters takes the form above. */
  @Suppress("FINAL_UPPER_BOUND")
  inline fun <reified P : Promise> AsyncFunction(name: String, noinline body: (P) -> Unit) {
    functions[name] = emptyList<Class<*>>() to { _, promise -> body(promise as P) }
  }

  // Takes one argument only; Expo also takes bodies with more.
  inline fun <reified P> AsyncFunction(name: String, noinline body: (P, Promise) -> Unit) {
    functions[name] = listOf<Class<*>>(P::class.java) to { args, promise -> body(args[0] as P, promise) }
  }
}
