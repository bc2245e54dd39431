// Stand-in for the editor SDK's state-change listener.
package ly.img.android.pesdk.backend.model.state.manager;

public interface EventListenerInterface {
    void onStateChangeEvent(String event);
}
