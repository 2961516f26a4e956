package financial.atomic.automation

import android.util.Log

/** Logs the message at verbose level, with this string as the tag. */
internal inline fun String.v(message: () -> String) {
  // message() runs on every call, whether or not verbose logging is on.
  Log.v(this, message())
}
