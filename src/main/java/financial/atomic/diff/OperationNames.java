/*
 * Maps diff opcodes to names; any other value yields the text "null".
 */
package financial.atomic.diff;

public final class OperationNames {
	public static String toName(final int value) {
		return value == OpCodes.DELETE ? "DELETE" : value == OpCodes.INSERT ? "INSERT" : value == OpCodes.EQUAL ? "EQUAL" : "null";
	}
}
