/*
 * Integer codes for diff operations, numbered one to three.
 */
package financial.atomic.diff;

public final class OpCodes {
	public static final int DELETE = 1;
	public static final int INSERT = 2;
	public static final int EQUAL = 3;
	public static final int[] operations = { DELETE, INSERT, EQUAL };
	
	public static int previous(final int opcode) {
		// 0 is not a valid operation
		if (opcode == 0) {
			// `throw null` raises a NullPointerException.
			throw null;
		}
		// EQUAL (3) gives INSERT (2); DELETE (1) gives 0.
		return opcode - 1;
	}
}
