// Stand-in for Jetpack Compose's SemanticsConfiguration (Google's repository is not reachable):
// semantics properties by key.
package androidx.compose.ui.semantics;

import java.util.HashMap;

public final class SemanticsConfiguration {
    /**
     * Any object is a key here; Compose keys by SemanticsPropertyKey.
     */
    public final HashMap<Object, Object> props = new HashMap<>();
}
