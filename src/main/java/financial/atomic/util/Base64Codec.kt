package financial.atomic.util

import android.util.Base64

/**
 * Extension functions for encoding and decoding String and ByteArray to and from Base64.
 *
 * These extensions provide a convenient way to handle Base64 operations on Android
 * using the [Base64] class from `android.util`.
 *
 * Notes:
 * - These helpers expect Base64 [flags] as defined by Android (e.g.,
 *   [Base64.DEFAULT], [Base64.NO_WRAP]).
 * - String functions assume UTF-8 encoding for the input string.
 */

/**
 * Decodes this Base64-encoded [String] into a [String].
 *
 * @param flags Base64 flags controlling decoding behavior.
 * @return Decoded text (UTF-8).
 */
fun String.b64Decode(flags: Int = Base64.DEFAULT): String =
    this.toByteArray().b64Decode(flags).decodeToString()

/**
 * Decodes this Base64-encoded [ByteArray] into raw bytes.
 *
 * @param flags Base64 flags controlling decoding behavior.
 * @return Decoded bytes.
 */
fun ByteArray.b64Decode(flags: Int = Base64.DEFAULT): ByteArray =
    Base64.decode(this, flags)

/**
 * Encodes this [String] into Base64 and returns a UTF-8 [String].
 *
 * @param flags Base64 flags controlling encoding behavior.
 * @return Base64-encoded string.
 */
fun String.b64Encode(flags: Int = Base64.NO_WRAP): String =
    this.toByteArray(Charsets.UTF_8).b64Encode(flags)

/**
 * Encodes this [ByteArray] into a Base64 [String].
 *
 * @param flags Base64 flags controlling encoding behavior.
 * @return Base64-encoded string.
 */
fun ByteArray.b64Encode(flags: Int = Base64.NO_WRAP): String =
    Base64.encode(this, flags).decodeToString()
