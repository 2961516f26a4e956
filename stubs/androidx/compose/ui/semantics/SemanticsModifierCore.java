// Stand-in for Jetpack Compose's SemanticsModifierCore (Google's repository is not reachable):
// a modifier holding semantics, given here as key, value pairs such as "TestTag", "title".
package androidx.compose.ui.semantics;

public final class SemanticsModifierCore {
    public final SemanticsConfiguration semanticsConfiguration = new SemanticsConfiguration();

    public SemanticsModifierCore(Object... keysAndValues) {
        // Takes key, value pairs, not Compose's properties block; an unpaired last key is dropped.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            semanticsConfiguration.props.put(keysAndValues[i], keysAndValues[i + 1]);
        }
    }
}
