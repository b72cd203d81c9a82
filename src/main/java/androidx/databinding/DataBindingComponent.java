package androidx.databinding;

/**
 * Holds the app's binding adapter instances; the app declares no instance binding adapters, so
 * it has no members.
 */
public interface DataBindingComponent {
}
