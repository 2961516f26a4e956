/*
 * Starts a StringBuilder holding the given string, ready for further appends.
 */
package financial.atomic.text;

public final class StringBuilderHelper {
    public static StringBuilder newBuilder(final String string) {
        return new StringBuilder().append(string);
    }
}
