package financial.atomic.diff;

public final class OperationNames {
	public static String toName(final int value) {
		return value == 1 ? "DELETE" : value == 2 ? "INSERT" : value == 3 ? "EQUAL" : "null";
	}
}
