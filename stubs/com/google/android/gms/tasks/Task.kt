// Stand-in for Google Play services' Task and its listeners (com.google.android.gms.tasks): here a
// task is complete when made, so a listener added is called at once with its result or failure.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
  fun onSuccess(result: T)
}

fun interface OnFailureListener {
  fun onFailure(error: Exception)
}

class Task<T> internal constructor(private val result: T?, private val exception: Exception?) {
  @Suppress("UNCHECKED_CAST")
  fun addOnSuccessListener(listener: OnSuccessListener<in T>) = apply {
    // Called inline; Play services posts to main thread.
    if (exception == null) listener.onSuccess(result as T)
  }

  fun addOnFailureListener(listener: OnFailureListener) = apply { exception?.let(listener::onFailure) }

  companion object {
    /** Runs the call now; the task fails with what it throws. */
    internal fun <T> of(call: () -> T): Task<T> = try {
      Task(call(), null)
    } catch (e: Exception) {
      Task(null, e)
    }
  }
}
