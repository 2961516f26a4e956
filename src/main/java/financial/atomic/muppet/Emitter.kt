/*
 * Dispatches typed events to suspend handlers registered per string type, with the enum overloads
 * forwarding the enum's name. Each handler is wrapped in an Item and kept in a concurrent set
 * under its type. emit calls the matching handlers one after another, awaiting each one. off
 * removes either one handler or every removable item.
 */
package financial.atomic.muppet

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

open class Emitter<T> {
    class Event<T>(val type: String, val data: T? = null)
    data class Item<T>(val handler: suspend (Event<T>) -> Unit, val removable: Boolean = true, val once: Boolean = false) {
        // Items are identified by their handler alone
        override fun equals(other: Any?): Boolean = if (other is Item<*>) handler == other.handler else super.equals(other)
        override fun hashCode(): Int = handler.hashCode()
    }
    val listeners = ConcurrentHashMap<String, MutableSet<Item<T>>>()
    fun addListener(type: String, item: Item<T>): suspend (Event<T>) -> Unit {
        // A handler that is already registered for this type is not added again, and the stored
        // item keeps its first removable and once flags.
        listeners.getOrPut(type) { Collections.newSetFromMap(ConcurrentHashMap()) }.add(item)
        return item.handler
    }
    suspend fun emit(event: Event<T>): Event<T> {
        listeners[event.type]?.forEach { item ->
            if (item.once) off(event.type, item.handler)
            item.handler(event)
        }
        return event
    }
    suspend fun <E : Enum<E>> emit(type: Enum<E>, data: T? = null): Event<T> = emit(Event(type.name, data))
    suspend fun emit(type: String, data: T? = null): Event<T> = emit(Event(type, data))
    fun <E : Enum<E>> off(type: Enum<E>, handler: (suspend (Event<T>) -> Unit)? = null) = off(type.name, handler)
    fun off(type: String, handler: (suspend (Event<T>) -> Unit)? = null) {
        if (handler != null) {
            // Matching is by handler alone, so even a non-removable item goes when its handler is
            // passed.
            listeners[type]?.remove(Item(handler))
        } else {
            // Without a handler, only removable items are dropped, and the type's set stays in the
            // map even when empty.
            listeners[type]?.forEach { item ->
                if (item.removable) listeners[type]?.remove(item)
            }
        }
    }
    fun <E : Enum<E>> on(type: Enum<E>, handler: suspend (Event<T>) -> Unit) = addListener(type.name, Item(handler))
    fun <E : Enum<E>> on(type: Enum<E>, removable: Boolean, handler: suspend (Event<T>) -> Unit) = addListener(type.name, Item(handler, removable))
    fun on(type: String, handler: suspend (Event<T>) -> Unit) = addListener(type, Item(handler))
    fun on(type: String, removable: Boolean, handler: suspend (Event<T>) -> Unit) = addListener(type, Item(handler, removable))
    fun <E : Enum<E>> once(type: Enum<E>, handler: suspend (Event<T>) -> Unit) = once(type.name, handler)
    fun once(type: String, handler: suspend (Event<T>) -> Unit) = addListener(type, Item(handler, true, true))
}
