package financial.atomic.util

import financial.atomic.diff.DiffMatchPatch
import financial.atomic.diff.DiffMatchPatch.Diff
import financial.atomic.diff.DiffMatchPatch.Patch
import financial.atomic.diff.OpCodes
import java.util.ArrayDeque
import java.util.LinkedList

/**
 * Produce a patch string (unified-diff style) between this text and [other].
 *
 * This is a wrapper around the diff-match-patch algorithm:
 * 1. Compute the diff [DiffMatchPatch.Diff] list between `this` (old text) and [other].
 * 2. Convert the diff into a series of [DiffMatchPatch.Patch] objects and serialize them via [Patch.toString].
 *
 * Notes & behavior:
 * - If both texts are empty or identical, an empty string is returned.
 * - The function uses [DiffMatchPatch.diffMain] with `checklines=true` and a 1-second timeout.
 *
 * Example:
 * "Hello world" diff "Hello there" -> patch text describing the change.
 *
 * @return The patch as a string in the diff/patch serialized form.
 */
fun String.diff(other: String): String {
    val old = this
    val new = other
    val dmp = DiffMatchPatch()
    // The deadline is one second from now, so a large input may return a coarser diff rather than
    // block longer.
    val diffs = dmp.diffMain(old, new, true, System.currentTimeMillis() + 1000)
    // Cleanup needs an equality with edits around it, so two or fewer diffs go straight to patch
    // building.
    if (diffs.size > 2) {
        dmp.cleanupSemantic(diffs)
        if (diffs.isNotEmpty()) {
            // Turn short equalities that sit between edits into a delete plus an insert.
            val equalities = ArrayDeque<Diff>()
            var preIns = false
            var preDel = false
            var postIns = false
            var postDel = false
            var lastEquality: String? = null
            var changes = false
            val pointer = diffs.listIterator()
            var thisDiff: Diff? = pointer.next()
            var safeDiff = thisDiff
            while (thisDiff != null) {
                if (thisDiff.operation == OpCodes.EQUAL) {
                    // Only an equality shorter than 4 characters that follows an edit can be
                    // folded. The pre flags record which edits came before it.
                    if (thisDiff.text.length < 4 && (postIns || postDel)) {
                        equalities.push(thisDiff)
                        preIns = postIns
                        preDel = postDel
                        lastEquality = thisDiff.text
                    } else {
                        // A longer equality cannot be folded, so it becomes the anchor that a
                        // rescan falls back to.
                        equalities.clear()
                        lastEquality = null
                        safeDiff = thisDiff
                    }
                    postIns = false
                    postDel = false
                    thisDiff = if (pointer.hasNext()) pointer.next() else null
                    continue
                }

                if (thisDiff.operation == OpCodes.DELETE) {
                    postDel = true
                } else {
                    postIns = true
                }
                // Fold when edits of both kinds sit on both sides. A 1-character equality also
                // folds with any three of the four edit kinds around it.
                if (lastEquality != null &&
                    ((preIns && preDel && postIns && postDel) ||
                            ((lastEquality.length < 2) &&
                                    ((if (preIns) 1 else 0) + (if (preDel) 1 else 0) +
                                            (if (postIns) 1 else 0) + (if (postDel) 1 else 0) == 3)))
                ) {
                    // Walk back to the start of the equality.
                    while (true) {
                        // Rewind the iterator until it sits on the candidate equality, so set()
                        // replaces that element.
                        if (thisDiff === equalities.peek()) break
                        thisDiff = pointer.previous()
                    }
                    pointer.next()
                    // Deleting and reinserting the same text leaves both texts unchanged, but lets
                    // the edits around it merge.
                    pointer.set(Diff(OpCodes.DELETE, lastEquality!!))
                    val newDiff = Diff(OpCodes.INSERT, lastEquality)
                    pointer.add(newDiff)

                    equalities.pop()
                    changes = true
                    // With both edit kinds before it, the new insert is the furthest point to
                    // rescan from and counts as a later edit.
                    if (preIns && preDel) {
                        equalities.clear()
                        safeDiff = newDiff
                        postIns = true
                        postDel = true
                    } else {
                        // The previous candidate's surroundings have changed, so drop it and
                        // rewind to the one before, or to the anchor, to rescan.
                        if (!equalities.isEmpty()) {
                            equalities.pop()
                        }
                        val temp: Diff?

                        if (!equalities.isEmpty()) {
                            temp = equalities.peek()
                        } else {
                            temp = safeDiff
                        }

                        while (true) {
                            if (temp === pointer.previous()) break
                        }
                        postIns = false
                        postDel = false
                    }
                    lastEquality = null
                }

                thisDiff = if (pointer.hasNext()) pointer.next() else null
            }

            if (changes) {
                // Merge the adjacent deletes and inserts that the splits produced.
                dmp.cleanupMerge(diffs)
            }
        }
    }

    val patches = LinkedList<Patch>()
    val patchText = StringBuilder()
    var patch = Patch()
    if (!diffs.isEmpty()) {
        var char_count1 = 0
        var char_count2 = 0
        // Context comes from prepatch_text. postpatch_text holds the old text with every patch so
        // far applied, so char_count2 indexes into it.
        var prepatch_text = old
        var postpatch_text = old

        for (aDiff in diffs) {
            // A new patch starts here.
            if (patch.diffs.isEmpty() && aDiff.operation != OpCodes.EQUAL) {
                patch.start1 = char_count1
                patch.start2 = char_count2
            }
            when (aDiff.operation) {
                OpCodes.INSERT -> {
                    patch.length2 += aDiff.text.length
                    val bef = postpatch_text.substring(0, char_count2)
                    val af = postpatch_text.substring(char_count2)
                    postpatch_text = bef + aDiff.text + af
                    patch.diffs.add(aDiff)
                }

                OpCodes.DELETE -> {
                    patch.length1 += aDiff.text.length
                    val bef = postpatch_text.substring(0, char_count2)
                    val af = postpatch_text.substring(char_count2 + aDiff.text.length)
                    postpatch_text = bef + af
                    patch.diffs.add(aDiff)
                }

                OpCodes.EQUAL -> {
                    // Equalities of up to 8 characters stay inside the open patch as context,
                    // except for the final diff.
                    if (aDiff.text.length <= 2 * DiffMatchPatch.PATCH_MARGIN && !patch.diffs.isEmpty() && aDiff !== diffs.last) {
                        // Small equality inside a patch.
                        patch.diffs.add(aDiff)
                        patch.length1 += aDiff.text.length
                        patch.length2 += aDiff.text.length
                    }

                    // An equality of 8 or more characters closes the open patch and starts a new
                    // one.
                    if (aDiff.text.length >= 2 * DiffMatchPatch.PATCH_MARGIN && !patch.diffs.isEmpty()) {
                        if (!patch.diffs.isEmpty()) {
                            // Time for a new patch.
                            dmp.addContext(patch, prepatch_text)
                            patches.add(patch)

                            patch = Patch()
                            prepatch_text = postpatch_text
                            // Later patches apply to text that already holds the earlier ones, so
                            // old and new positions realign here.
                            char_count1 = char_count2
                        }

                    }
                }
            }


            // Update the current character count.
            if (aDiff.operation != OpCodes.INSERT) char_count1 +=aDiff.text.length

            // char_count1 advances over old text (equal and delete) and char_count2 over new text
            // (equal and insert).
            if (aDiff.operation != OpCodes.DELETE) char_count2 +=aDiff.text.length

        }
        // Pick up the leftover patch if not empty.
        if (!patch.diffs.isEmpty()) {
            dmp.addContext(patch, prepatch_text)
            patches.add(patch)

        }

    }

    // The patches are joined without a separator. Identical or empty inputs give no patches and an
    // empty string.
    for (s in patches){
        patchText.append(s)
    }

    return patchText.toString()

}
