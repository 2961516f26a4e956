// Stand-in for Jetpack Compose's MutableVector (Google's repository is not reachable):
// a vector whose backing array is its content.
package androidx.compose.runtime.collection;

/**
 * No size field: every array slot counts, unlike Compose's.
 */
public final class MutableVector<T> {
    public final Object[] content;

    public MutableVector(Object[] content) {
        this.content = content;
    }
}
