/*
 * Builds a 40-item list page and a copy with item 3 changed and item 30 removed, then diffs them
 * into patch text. The patch is compressed and encoded as URL-safe base64, then decoded and
 * decompressed again to check that the round trip gives back the same patch text.
 */
package financial.atomic.util

import android.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Two versions of a page turned into the payload dom-poll sends: mvn -q test -Dtest=PageDiffExample */
@RunWith(RobolectricTestRunner::class)
class PageDiffExample {
    @Test
    fun run() {
        val old = "<ul>\n" + (1..40).joinToString("") { "<li>Payment $it: pending</li>\n" } + "</ul>"
        val new = old.replace("Payment 3: pending", "Payment 3: paid").replace("<li>Payment 30: pending</li>\n", "")
        val patch = old.diff(new)
        println("Patch text:\n$patch")
        val payload = patch.compress().b64Encode(Base64.URL_SAFE)
        println("Sent as b64-compressed-diff (${payload.length} chars): $payload")
        println("Read back equal: ${payload.toByteArray().b64Decode(Base64.URL_SAFE).decompress() == patch}")
        println("Night mode: ${RuntimeEnvironment.getApplication().isNightModeActive()}")
    }
}
