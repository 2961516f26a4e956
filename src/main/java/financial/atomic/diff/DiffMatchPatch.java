package financial.atomic.diff;

import static financial.atomic.diff.OpCodes.DELETE;
import static financial.atomic.diff.OpCodes.EQUAL;
import static financial.atomic.diff.OpCodes.INSERT;

import financial.atomic.text.StringBuilderHelper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The parts of the diff-match-patch algorithm that the page diff uses: the diff itself, its
 * semantic cleanup and merge, and patches with context written in diff-match-patch's patch text.
 * Operations are the ints of {@link OpCodes}.
 */
public class DiffMatchPatch {
	/** Context kept around a patch, on each side. */
	public static final int PATCH_MARGIN = 4;
	/** Longest pattern a diff-match-patch matcher takes when it applies a patch. */
	private static final int MATCH_MAX_BITS = 32;
	/**
	 * Used with lookingAt, so it matches only a blank line at the very start of the text.
	 */
	private static final Pattern BLANK_START = Pattern.compile("\\r?\\n\\r?\\n");

	/**
	 * operation is one of OpCodes' ints, and the cleanups change both fields in place.
	 */
	public static class Diff {
		public int operation;
		public String text;

		public Diff(final int operation, final String text) {
			this.operation = operation;
			this.text = text;
		}

		@Override
		public String toString() {
			return "Diff(" + OperationNames.toName(operation) + ",\"" + text + "\")";
		}
	}

	/**
	 * start1 and start2 are 0-based offsets into the old and new text. length1 and length2 count
	 * the chars the diffs cover on each side.
	 */
	public static class Patch {
		public LinkedList<Diff> diffs = new LinkedList<>();
		public int start1;
		public int start2;
		public int length1;
		public int length2;

		/** The patch text: a header with 1-based ranges, then one %-encoded line per diff. */
		@Override
		public String toString() {
			// Start 10 with lengths 5 and 6 gives "@@ -11,5 +11,6 @@".
			StringBuilder text = StringBuilderHelper.newBuilder("@@ -")
					.append(range(start1, length1)).append(" +").append(range(start2, length2)).append(" @@\n");
			for (Diff diff : diffs) {
				text.append(diff.operation == INSERT ? '+' : diff.operation == DELETE ? '-' : ' ')
						.append(encode(diff.text)).append('\n');
			}
			return text.toString();
		}

		// An empty range names the position before it; a range of one is written without a length.
		private static String range(final int start, final int length) {
			// At start 10, length 0 writes "10,0", length 1 writes "11", and length 3 writes
			// "11,3".
			return length == 0 ? start + ",0" : length == 1 ? String.valueOf(start + 1) : (start + 1) + "," + length;
		}

		// Escapes as JavaScript's encodeURI does, but leaves spaces as they are.
		private static String encode(final String text) {
			StringBuilder out = new StringBuilder();
			for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
				int c = b & 0xff;
				// The c < 128 test comes first because isLetterOrDigit also accepts non-ASCII
				// letters, which must be escaped byte by byte. For example, "a%b\n" becomes
				// "a%25b%0A".
				if (c < 128 && (Character.isLetterOrDigit(c) || " !#$&'()*+,-./:;=?@_~".indexOf(c) >= 0)) {
					out.append((char) c);
				} else {
					out.append(String.format("%%%02X", c));
				}
			}
			return out.toString();
		}
	}

	/**
	 * Diffs text1 against text2. With checklines, long texts are first diffed line by line and the
	 * changed lines again by character. Past the deadline (epoch millis) the diff gets coarser.
	 */
	public LinkedList<Diff> diffMain(String text1, String text2, final boolean checklines, final long deadline) {
		// The shared prefix and suffix are stripped before the costly diff and put back as
		// equalities. "abcxdef" against "abcydef" leaves only "x" against "y".
		int prefix = commonPrefix(text1, text2);
		String head = text1.substring(0, prefix);
		text1 = text1.substring(prefix);
		text2 = text2.substring(prefix);
		// The suffix is taken from what the prefix left, so no char counts twice. "aa" against
		// "aaa" gives prefix 2 and suffix 0.
		int suffix = commonSuffix(text1, text2);
		String tail = text1.substring(text1.length() - suffix);
		text1 = text1.substring(0, text1.length() - suffix);
		text2 = text2.substring(0, text2.length() - suffix);

		LinkedList<Diff> diffs = compute(text1, text2, checklines, deadline);
		if (!head.isEmpty()) {
			diffs.addFirst(new Diff(EQUAL, head));
		}
		if (!tail.isEmpty()) {
			diffs.addLast(new Diff(EQUAL, tail));
		}
		// Also drops the empty diffs that compute may return.
		cleanupMerge(diffs);
		return diffs;
	}

	// The texts share no prefix or suffix here.
	private LinkedList<Diff> compute(final String text1, final String text2, final boolean checklines, final long deadline) {
		LinkedList<Diff> diffs = new LinkedList<>();
		// Two empty texts give one empty insert, which cleanupMerge removes.
		if (text1.isEmpty() || text2.isEmpty()) {
			diffs.add(text1.isEmpty() ? new Diff(INSERT, text2) : new Diff(DELETE, text1));
			return diffs;
		}
		boolean oneLonger = text1.length() > text2.length();
		String longer = oneLonger ? text1 : text2;
		String shorter = oneLonger ? text2 : text1;
		int at = longer.indexOf(shorter);
		if (at >= 0) {
			// The shorter text sits inside the longer one: edits on both sides of it.
			int op = oneLonger ? DELETE : INSERT;
			// Either edit is empty when the shorter text sits at an end of the longer one.
			// cleanupMerge drops those edits.
			diffs.add(new Diff(op, longer.substring(0, at)));
			diffs.add(new Diff(EQUAL, shorter));
			diffs.add(new Diff(op, longer.substring(at + shorter.length())));
			return diffs;
		}
		if (shorter.length() > 1) {
			// Line mode is used only when both texts are over 100 chars.
			return checklines && text1.length() > 100 && text2.length() > 100
					? lineMode(text1, text2, deadline) : bisect(text1, text2, deadline);
		}
		// A single character not found in the other text.
		diffs.add(new Diff(DELETE, text1));
		diffs.add(new Diff(INSERT, text2));
		return diffs;
	}

	private LinkedList<Diff> lineMode(final String text1, final String text2, final long deadline) {
		// Each distinct line becomes one char (its index in lines; 0 is left unused).
		List<String> lines = new ArrayList<>();
		Map<String, Integer> seen = new HashMap<>();
		lines.add("");
		// text1 stops at 40000 distinct lines and text2 at 65535, so every index fits in a char.
		String chars1 = linesToChars(text1, lines, seen, 40000);
		String chars2 = linesToChars(text2, lines, seen, 65535);
		LinkedList<Diff> coarse = diffMain(chars1, chars2, false, deadline);
		for (Diff diff : coarse) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < diff.text.length(); i++) {
				text.append(lines.get(diff.text.charAt(i)));
			}
			diff.text = text.toString();
		}
		cleanupSemantic(coarse);

		// Diff each run of deleted and inserted lines again, char by char.
		LinkedList<Diff> diffs = new LinkedList<>();
		StringBuilder deleted = new StringBuilder();
		StringBuilder inserted = new StringBuilder();
		// The empty equality flushes the last run of edits. It is not kept, because its text is
		// empty.
		coarse.add(new Diff(EQUAL, ""));
		for (Diff diff : coarse) {
			if (diff.operation == DELETE) {
				deleted.append(diff.text);
			} else if (diff.operation == INSERT) {
				inserted.append(diff.text);
			} else {
				// When both runs are empty this adds nothing, since the empty insert is dropped by
				// diffMain's merge.
				diffs.addAll(diffMain(deleted.toString(), inserted.toString(), false, deadline));
				if (!diff.text.isEmpty()) {
					diffs.add(diff);
				}
				deleted.setLength(0);
				inserted.setLength(0);
			}
		}
		return diffs;
	}

	// From the max-th line on, the rest of the text counts as one line.
	private static String linesToChars(final String text, final List<String> lines, final Map<String, Integer> seen, final int max) {
		StringBuilder chars = new StringBuilder();
		int start = 0;
		while (start < text.length()) {
			int newline = text.indexOf('\n', start);
			int end = newline < 0 ? text.length() : newline + 1;
			Integer index = seen.get(text.substring(start, end));
			if (index == null) {
				// The line that would take index max takes the rest of the text instead, so no
				// index exceeds max.
				if (lines.size() == max) {
					end = text.length();
				}
				index = lines.size();
				lines.add(text.substring(start, end));
				seen.put(lines.get(index), index);
			}
			chars.append((char) index.intValue());
			start = end;
		}
		return chars.toString();
	}

	/**
	 * Myers' O(ND) diff: walks from both ends at once until the paths meet, then diffs the two
	 * halves on each side of the meeting point. Past the deadline, all of text1 is replaced by text2.
	 */
	private LinkedList<Diff> bisect(final String text1, final String text2, final long deadline) {
		int n1 = text1.length();
		int n2 = text2.length();
		// Both walks meet within half of n1 + n2 steps each. For example, 3 and 4 chars give maxD
		// 4 and arrays of 8.
		int maxD = (n1 + n2 + 1) / 2;
		int offset = maxD;
		int size = 2 * maxD;
		// reach[0][k]: furthest x on diagonal k from the start; reach[1][k]: the same from the end.
		int[][] reach = { new int[size], new int[size] };
		Arrays.fill(reach[0], -1);
		Arrays.fill(reach[1], -1);
		// Seeding diagonal 1 at x 0 lets round 0 start diagonal 0 at x 0 by stepping down from it.
		reach[0][offset + 1] = 0;
		reach[1][offset + 1] = 0;
		int delta = n1 - n2;
		// With an odd delta the forward path meets the reverse one; otherwise the reverse path does.
		int meets = delta % 2 != 0 ? 0 : 1;
		int[] kStart = new int[2];
		int[] kEnd = new int[2];
		// Past the deadline the loop stops and the texts come back as one delete and one insert.
		for (int d = 0; d < maxD && System.currentTimeMillis() <= deadline; d++) {
			for (int dir = 0; dir < 2; dir++) {
				int[] v = reach[dir];
				int[] other = reach[1 - dir];
				// kStart and kEnd narrow the diagonals once a path leaves the grid, so later
				// rounds skip them.
				for (int k = -d + kStart[dir]; k <= d - kEnd[dir]; k += 2) {
					int at = offset + k;
					// Takes the further of two moves: down from k+1, which keeps x and uses a char
					// of text2, or right from k-1, which adds one to x and uses a char of text1.
					int x = k == -d || (k != d && v[at - 1] < v[at + 1]) ? v[at + 1] : v[at - 1] + 1;
					int y = x - k;
					while (x < n1 && y < n2 && (dir == 0
							? text1.charAt(x) == text2.charAt(y)
							: text1.charAt(n1 - 1 - x) == text2.charAt(n2 - 1 - y))) {
						x++;
						y++;
					}
					v[at] = x;
					if (x > n1) {
						kEnd[dir] += 2; // ran off the right
					} else if (y > n2) {
						kStart[dir] += 2; // ran off the bottom
					} else if (dir == meets) {
						// Reverse diagonal k and forward diagonal delta - k are the same line of
						// the grid.
						int opposite = offset + delta - k;
						if (opposite >= 0 && opposite < size && other[opposite] != -1) {
							// Both as x in text1: the forward end and the reverse end.
							int forward = dir == 0 ? x : other[opposite];
							int reverse = n1 - (dir == 0 ? other[opposite] : x);
							// The paths overlap once the forward end reaches the reverse end. The
							// texts are split there and each half is diffed on its own.
							if (forward >= reverse) {
								int split2 = forward - (dir == 0 ? k : delta - k);
								LinkedList<Diff> diffs = diffMain(text1.substring(0, forward), text2.substring(0, split2), false, deadline);
								diffs.addAll(diffMain(text1.substring(forward), text2.substring(split2), false, deadline));
								return diffs;
							}
						}
					}
				}
			}
		}
		LinkedList<Diff> diffs = new LinkedList<>();
		diffs.add(new Diff(DELETE, text1));
		diffs.add(new Diff(INSERT, text2));
		return diffs;
	}

	private static int commonPrefix(final String a, final String b) {
		int n = Math.min(a.length(), b.length());
		int i = 0;
		while (i < n && a.charAt(i) == b.charAt(i)) {
			i++;
		}
		return i;
	}

	private static int commonSuffix(final String a, final String b) {
		int n = Math.min(a.length(), b.length());
		int i = 0;
		while (i < n && a.charAt(a.length() - 1 - i) == b.charAt(b.length() - 1 - i)) {
			i++;
		}
		return i;
	}

	/** Length of the longest end of a that begins b. */
	private static int commonOverlap(final String a, final String b) {
		int max = Math.min(a.length(), b.length());
		// For "abcxyz" and "xyzdef", "z" is found at 2, so n jumps to 3 and "xyz" matches. "cxyz"
		// is not in b, so the result is 3.
		int best = 0;
		int n = 1;
		while (n <= max) {
			// A longer overlap holds the last n chars of a somewhere in b: jump to where they are.
			int found = b.indexOf(a.substring(a.length() - n));
			if (found < 0) {
				return best;
			}
			n += found;
			if (found == 0 || a.regionMatches(a.length() - n, b, 0, n)) {
				best = n;
				n++;
			}
		}
		return best;
	}

	/**
	 * Trades equalities no longer than the edits on both sides of them for a delete and an insert,
	 * shifts edits onto word and line boundaries, and splits overlaps of a deletion and an insertion
	 * out as equalities, so the diff reads as a person would write it.
	 */
	public void cleanupSemantic(final List<Diff> diffs) {
		// Works on an ArrayList copy for indexed set and insert. The result replaces diffs'
		// contents at the end.
		List<Diff> list = new ArrayList<>(diffs);
		boolean changes = false;
		Deque<Integer> equalities = new ArrayDeque<>();
		String lastEquality = null;
		// Lengths of the edits before and after the last equality.
		int inserted1 = 0, deleted1 = 0, inserted2 = 0, deleted2 = 0;
		for (int i = 0; i < list.size(); i++) {
			Diff diff = list.get(i);
			if (diff.operation == EQUAL) {
				equalities.push(i);
				inserted1 = inserted2;
				deleted1 = deleted2;
				inserted2 = 0;
				deleted2 = 0;
				lastEquality = diff.text;
				continue;
			}
			if (diff.operation == INSERT) {
				inserted2 += diff.text.length();
			} else {
				deleted2 += diff.text.length();
			}
			// An equality no longer than the largest edit on both sides is split. Delete "abc",
			// equal "x", insert "def" becomes delete "abcx", insert "xdef" once merged.
			if (lastEquality != null && lastEquality.length() <= Math.max(inserted1, deleted1)
					&& lastEquality.length() <= Math.max(inserted2, deleted2)) {
				int at = equalities.pop();
				list.set(at, new Diff(DELETE, lastEquality));
				list.add(at + 1, new Diff(INSERT, lastEquality));
				// The equality before it is looked at again, from the one before that.
				equalities.poll();
				// With no earlier equality, the scan restarts from the first diff.
				i = equalities.isEmpty() ? -1 : equalities.peek();
				inserted1 = deleted1 = inserted2 = deleted2 = 0;
				lastEquality = null;
				changes = true;
			}
		}
		if (changes) {
			// Splitting leaves edits side by side, and cleanupMerge joins them.
			cleanupMerge(list);
		}
		cleanupSemanticLossless(list);

		for (int i = 1; i < list.size(); i++) {
			Diff deletion = list.get(i - 1);
			Diff insertion = list.get(i);
			if (deletion.operation != DELETE || insertion.operation != INSERT) {
				continue;
			}
			String deleted = deletion.text;
			String inserted = insertion.text;
			int overlap = commonOverlap(deleted, inserted);
			int reverse = commonOverlap(inserted, deleted);
			if (overlap >= reverse) {
				// An overlap counts only when it is at least half of either edit. Delete "abcxxx",
				// insert "xxxdef" gives delete "abc", equal "xxx", insert "def".
				if (overlap * 2 >= deleted.length() || overlap * 2 >= inserted.length()) {
					list.add(i, new Diff(EQUAL, inserted.substring(0, overlap)));
					deletion.text = deleted.substring(0, deleted.length() - overlap);
					insertion.text = inserted.substring(overlap);
					// Together with the increments that follow, this moves the next pair checked
					// past this insertion.
					i++;
				}
			} else if (reverse * 2 >= deleted.length() || reverse * 2 >= inserted.length()) {
				// The insertion's end begins the deletion: insert first, then delete.
				list.add(i, new Diff(EQUAL, deleted.substring(0, reverse)));
				deletion.operation = INSERT;
				deletion.text = inserted.substring(0, inserted.length() - reverse);
				insertion.operation = DELETE;
				insertion.text = deleted.substring(reverse);
				i++;
			}
			i++;
		}
		diffs.clear();
		diffs.addAll(list);
	}

	// Slides each single edit between two equalities to the boundary that scores best.
	private static void cleanupSemanticLossless(final List<Diff> list) {
		// Between "The c" and "ame.", insert "at c" first shifts left to "The", " cat", " came.".
		// It then settles on "The ", "cat ", "came.": both layouts score 2 + 2, and the tie goes
		// right.
		for (int i = 1; i < list.size() - 1; i++) {
			Diff before = list.get(i - 1);
			Diff edit = list.get(i);
			Diff after = list.get(i + 1);
			if (before.operation != EQUAL || after.operation != EQUAL) {
				continue;
			}
			String equality1 = before.text;
			String text = edit.text;
			String equality2 = after.text;
			// First shift the edit as far left as it goes.
			int common = commonSuffix(equality1, text);
			if (common > 0) {
				String shifted = text.substring(text.length() - common);
				equality1 = equality1.substring(0, equality1.length() - common);
				text = shifted + text.substring(0, text.length() - common);
				equality2 = shifted + equality2;
			}
			// Then step right one char at a time; ties go right, so edits end with their spaces.
			String best1 = equality1, bestText = text, best2 = equality2;
			int bestScore = boundaryScore(equality1, text) + boundaryScore(text, equality2);
			while (!text.isEmpty() && !equality2.isEmpty() && text.charAt(0) == equality2.charAt(0)) {
				equality1 += text.charAt(0);
				text = text.substring(1) + equality2.charAt(0);
				equality2 = equality2.substring(1);
				int score = boundaryScore(equality1, text) + boundaryScore(text, equality2);
				if (score >= bestScore) {
					bestScore = score;
					best1 = equality1;
					bestText = text;
					best2 = equality2;
				}
			}
			// Texts are written back only when the edit moved. An emptied equality is removed, and
			// i steps back when the one before goes.
			if (!before.text.equals(best1)) {
				before.text = best1;
				edit.text = bestText;
				after.text = best2;
				if (best2.isEmpty()) {
					list.remove(i + 1);
				}
				if (best1.isEmpty()) {
					list.remove(i - 1);
					i--;
				}
			}
		}
	}

	// 6 for the text's edge, 5 a blank line, 4 a line break, 3 a sentence end, 2 a space, 1 other
	// punctuation, 0 inside a word.
	private static int boundaryScore(final String one, final String two) {
		if (one.isEmpty() || two.isEmpty()) {
			return 6;
		}
		char c1 = one.charAt(one.length() - 1);
		char c2 = two.charAt(0);
		boolean word1 = Character.isLetterOrDigit(c1);
		boolean word2 = Character.isLetterOrDigit(c2);
		boolean space1 = Character.isWhitespace(c1);
		boolean space2 = Character.isWhitespace(c2);
		boolean break1 = c1 == '\n' || c1 == '\r';
		boolean break2 = c2 == '\n' || c2 == '\r';
		if (break1 && (one.endsWith("\n\n") || one.endsWith("\n\r\n"))
				|| break2 && BLANK_START.matcher(two).lookingAt()) {
			return 5;
		}
		if (break1 || break2) {
			return 4;
		}
		if (!word1 && !space1 && space2) {
			return 3;
		}
		if (space1 || space2) {
			return 2;
		}
		return word1 && word2 ? 0 : 1;
	}

	/**
	 * Joins runs of edits into one delete and one insert, moves text they share at their ends into
	 * the equalities around them, joins equalities, and slides single edits over an equality when
	 * that removes it.
	 */
	public void cleanupMerge(final List<Diff> diffs) {
		boolean shifted;
		// A shift can leave equalities or edits side by side, so the whole merge runs again until
		// nothing moves.
		do {
			List<Diff> list = new ArrayList<>();
			StringBuilder deleted = new StringBuilder();
			StringBuilder inserted = new StringBuilder();
			// This is the only empty diff that is not skipped, and it flushes the final run of
			// edits.
			Diff end = new Diff(EQUAL, "");
			diffs.add(end);
			for (Diff diff : diffs) {
				if (diff.text.isEmpty() && diff != end) {
					continue;
				}
				// Edits are gathered by kind, so each run comes out as at most one delete followed
				// by one insert.
				if (diff.operation != EQUAL) {
					(diff.operation == DELETE ? deleted : inserted).append(diff.text);
					continue;
				}
				String del = deleted.toString();
				String ins = inserted.toString();
				if (!del.isEmpty() && !ins.isEmpty()) {
					// A shared start joins the equality before; a shared end joins the one after.
					// Delete "abc", insert "abd" before "x" gives equal "ab", delete "c", insert
					// "d", equal "x".
					int prefix = commonPrefix(del, ins);
					if (prefix > 0) {
						appendEquality(list, ins.substring(0, prefix));
						del = del.substring(prefix);
						ins = ins.substring(prefix);
					}
					int suffix = commonSuffix(del, ins);
					if (suffix > 0) {
						diff = new Diff(EQUAL, ins.substring(ins.length() - suffix) + diff.text);
						del = del.substring(0, del.length() - suffix);
						ins = ins.substring(0, ins.length() - suffix);
					}
				}
				if (!del.isEmpty()) {
					list.add(new Diff(DELETE, del));
				}
				if (!ins.isEmpty()) {
					list.add(new Diff(INSERT, ins));
				}
				appendEquality(list, diff.text);
				deleted.setLength(0);
				inserted.setLength(0);
			}

			// A<ins>BA</ins>C becomes <ins>AB</ins>AC, and A<ins>CB</ins>C becomes AC<ins>BC</ins>.
			shifted = false;
			for (int i = 1; i < list.size() - 1; i++) {
				Diff before = list.get(i - 1);
				Diff edit = list.get(i);
				Diff after = list.get(i + 1);
				if (before.operation != EQUAL || after.operation != EQUAL) {
					continue;
				}
				if (edit.text.endsWith(before.text)) {
					edit.text = before.text + edit.text.substring(0, edit.text.length() - before.text.length());
					after.text = before.text + after.text;
					list.remove(i - 1);
					shifted = true;
				} else if (edit.text.startsWith(after.text)) {
					before.text += after.text;
					edit.text = edit.text.substring(after.text.length()) + after.text;
					list.remove(i + 1);
					shifted = true;
				}
			}
			diffs.clear();
			diffs.addAll(list);
		} while (shifted);
	}

	/**
	 * Joins onto a trailing equality, so two equalities never sit side by side.
	 */
	private static void appendEquality(final List<Diff> list, final String text) {
		if (text.isEmpty()) {
			return;
		}
		Diff last = list.isEmpty() ? null : list.get(list.size() - 1);
		if (last != null && last.operation == EQUAL) {
			last.text += text;
		} else {
			list.add(new Diff(EQUAL, text));
		}
	}

	/**
	 * Surrounds the patch with text from text (the text it applies to) until its old text is found
	 * there only once or the matcher's limit is reached, then one margin more.
	 */
	public void addContext(final Patch patch, final String text) {
		// An empty text leaves the patch without context.
		if (text.isEmpty()) {
			return;
		}
		int from = patch.start2;
		int to = patch.start2 + patch.length1;
		String pattern = text.substring(from, to);
		int padding = 0;
		// Grows by PATCH_MARGIN on each side while the pattern occurs more than once. Growth stops
		// once the pattern reaches 24 chars, which is MATCH_MAX_BITS less two margins.
		while (text.indexOf(pattern) != text.lastIndexOf(pattern)
				&& pattern.length() < MATCH_MAX_BITS - 2 * PATCH_MARGIN) {
			padding += PATCH_MARGIN;
			pattern = text.substring(Math.max(0, from - padding), Math.min(text.length(), to + padding));
		}
		// One more margin follows. A unique pattern thus gets 4 chars of context each way, clipped
		// at the text's ends.
		padding += PATCH_MARGIN;
		String prefix = text.substring(Math.max(0, from - padding), from);
		String suffix = text.substring(to, Math.min(text.length(), to + padding));
		if (!prefix.isEmpty()) {
			patch.diffs.addFirst(new Diff(EQUAL, prefix));
		}
		if (!suffix.isEmpty()) {
			patch.diffs.addLast(new Diff(EQUAL, suffix));
		}
		// The context is the same on both sides, so both starts move back by the prefix and both
		// lengths grow by all the context added.
		patch.start1 -= prefix.length();
		patch.start2 -= prefix.length();
		patch.length1 += prefix.length() + suffix.length();
		patch.length2 += prefix.length() + suffix.length();
	}
}
