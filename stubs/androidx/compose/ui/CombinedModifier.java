// Stand-in for Jetpack Compose's CombinedModifier (Google's repository is not reachable):
// a modifier chain link, outer then inner.
package androidx.compose.ui;

/**
 * Not a Modifier here, unlike Compose's; any objects are accepted.
 */
public final class CombinedModifier {
    public final Object outer;
    public final Object inner;

    public CombinedModifier(Object outer, Object inner) {
        this.outer = outer;
        this.inner = inner;
    }
}
