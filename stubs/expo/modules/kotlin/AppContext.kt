// Stand-in for Expo's AppContext and the host around it (expo.modules.kotlin): it loads a module,
// calls its functions by name with JS-like arguments, passes its events to JS listeners and hands
// activity results to its ON_ACTIVITY_RESULT listener.
package expo.modules.kotlin

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.events.EventListenerWithSenderAndPayload
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.Enumerable

class AppContext {
  var currentActivity: Activity? = null
  private val modules = mutableListOf<ModuleHolder>()

  fun load(module: Module) = ModuleHolder(module.also { it.appContext = this }).also { modules += it }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    modules.forEach { it.onActivityResult(activity, OnActivityResultPayload(requestCode, resultCode, data)) }
}

class ModuleHolder internal constructor(val module: Module) {
  val definition = module.definition()
  private val jsListeners = mutableMapOf<String, MutableList<(Map<String, Any?>?) -> Unit>>()

  init {
    module.holder = this
  }

  /** Calls the function as JS does: maps become records, numbers ints or enums; errors reject. */
  fun call(name: String, vararg args: Any?): Promise {
    val promise = Promise()
    try {
      val (types, body) = definition.functions[name] ?: throw IllegalArgumentException("No function $name")
      require(args.size == types.size) { "$name takes ${types.size} arguments, got ${args.size}" }
      body(Array(args.size) { convert(types[it], args[it]) }, promise)
    } catch (e: Exception) {
      promise.reject("ERR_UNEXPECTED", e.message, e)
    }
    return promise
  }

  fun addListener(event: String, listener: (Map<String, Any?>?) -> Unit) {
    jsListeners.getOrPut(event) { mutableListOf() } += listener
  }

  internal fun emit(event: String, body: Map<String, Any?>?) {
    // Only the events the module declares reach JS.
    if (event in definition.events) jsListeners[event]?.forEach { it(body) }
  }

  @Suppress("UNCHECKED_CAST")
  internal fun onActivityResult(activity: Activity, payload: OnActivityResultPayload) {
    val listener = definition.eventListeners[EventName.ON_ACTIVITY_RESULT]
    (listener as EventListenerWithSenderAndPayload<Activity, OnActivityResultPayload>?)?.body?.invoke(activity, payload)
  }

  private fun convert(type: Class<*>, value: Any?): Any? = when {
    Record::class.java.isAssignableFrom(type) -> type.getDeclaredConstructor().newInstance().also { record ->
      val map = value as Map<*, *>
      for (field in type.declaredFields) {
        if (!field.isAnnotationPresent(Field::class.java)) continue
        field.isAccessible = true
        map[field.name]?.let { field.set(record, convert(field.type, it)) }
      }
    }
    Enumerable::class.java.isAssignableFrom(type) -> {
      val getter = type.getMethod("getValue")
      val wanted = convert(getter.returnType, value)
      type.enumConstants.firstOrNull { getter.invoke(it) == wanted }
        ?: throw IllegalArgumentException("$value is not a value of ${type.simpleName}")
    }
    // Only Int parameters get number conversion; other primitive types take the value unchanged
    // and any other type is cast, unlike Expo, which also converts JS numbers to Double, Long and
    // Float.
    type == Int::class.java || type == Int::class.javaObjectType -> (value as Number).toInt()
    type.isPrimitive -> value
    else -> type.cast(value)
  }
}
