/*
 * Tests the util string helpers. diff turns an old and a new string into patch text with hunk
 * headers and percent-encoded lines. compress and the b64 helpers round-trip text, and
 * isNightModeActive follows the night qualifier.
 */
package financial.atomic.util

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    @Test
    fun diffGivesPatchText() {
        // Equal inputs, empty ones included, give empty text rather than a header with no hunks.
        assertEquals("", "".diff(""))
        assertEquals("", "<p>same</p>".diff("<p>same</p>"))
        assertEquals("@@ -0,0 +1,3 @@\n+abc\n", "".diff("abc"))
        // A one-character line gives a range without a count, as in "-1 +1".
        assertEquals("@@ -1 +1 @@\n-a\n+b\n", "a".diff("b"))
        assertEquals("@@ -1,11 +1,15 @@\n Hello \n+big \n world\n", "Hello world".diff("Hello big world"))
        assertEquals("@@ -3,12 +3,8 @@\n llo \n-big \n worl\n", "Hello big world".diff("Hello world"))
        // Special characters are percent-encoded: % becomes %25, € becomes %E2%82%AC and a newline
        // becomes %0A, while spaces stay as they are.
        assertEquals(
            "@@ -4,9 +4,9 @@\n al: \n-5\n+7\n %25 %E2%82%AC%0A\n",
            "Total: 5% €\n".diff("Total: 7% €\n")
        )
    }

    @Test
    fun shortEqualityBetweenEditsIsFolded() {
        // A three-character equality between two edits merges into one delete and one insert,
        // while a four-character one stays a context line.
        assertEquals(
            "@@ -1,14 +1,14 @@\n %3Cp%3E\n-abxyzcd\n+12xyz34\n %3C/p%3E\n",
            "<p>abxyzcd</p>".diff("<p>12xyz34</p>")
        )
        assertEquals(
            "@@ -1,15 +1,15 @@\n %3Cp%3E\n-ab\n+12\n wxyz\n-cd\n+34\n %3C/p%3E\n",
            "<p>abwxyzcd</p>".diff("<p>12wxyz34</p>")
        )
    }

    @Test
    fun farApartEditsSplitIntoPatches() {
        // Edits far apart become separate hunks: the two word swaps give two, and the three
        // changes in 300 list items give three.
        assertEquals(
            "@@ -1,13 +1,12 @@\n The \n-quick\n+slow\n  bro\n@@ -36,8 +36,8 @@\n azy \n-dog\n+cat\n .\n",
            "The quick brown fox jumps over the lazy dog.".diff("The slow brown fox jumps over the lazy cat.")
        )
        val old = (1..300).joinToString("\n") { "<li>item $it</li>" }
        val new = old.replace("item 20<", "item 20 new<").replace("item 250<", "").replace("item 7<", "x")
        assertEquals(3, Regex("(?m)^@@ ").findAll(old.diff(new)).count())
    }

    @Test
    fun compressAndBase64RoundTrip() {
        val page = (1..500).joinToString("") { "<li>é $it €</li>" }
        val packed = page.compress()
        // Repetitive text must shrink below a quarter of its length, and the empty string
        // round-trips to empty.
        assertTrue(packed.size < page.length / 4)
        assertEquals(page, packed.b64Encode(Base64.URL_SAFE).toByteArray().b64Decode(Base64.URL_SAFE).decompress())
        assertEquals("", "".compress().decompress())
        assertEquals("aMOpbGxv", "héllo".b64Encode())
        assertEquals("héllo", "aMOpbGxv".b64Decode())
    }

    @Test
    fun nightModeFollowsConfiguration() {
        assertFalse(RuntimeEnvironment.getApplication().isNightModeActive())
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(RuntimeEnvironment.getApplication().isNightModeActive())
    }
}
