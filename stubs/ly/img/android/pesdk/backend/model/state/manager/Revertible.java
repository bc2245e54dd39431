// Stand-in for the editor SDK's Revertible: a value that saves and restores its own state.
package ly.img.android.pesdk.backend.model.state.manager;

public interface Revertible {
    Object createSavedState();

    void revertState(Object savedState);
}
