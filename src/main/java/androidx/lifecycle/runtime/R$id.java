/*
 * Holds one generated integer resource id constant for this package.
 */
package androidx.lifecycle.runtime;

public final class R$id {
    public static final int view_tree_lifecycle_owner = 2131297112;
}
