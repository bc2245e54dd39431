package androidx.databinding;

/**
 * The binding component the data binding compiler generates for an app; the audio player's
 * bindings use no binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
