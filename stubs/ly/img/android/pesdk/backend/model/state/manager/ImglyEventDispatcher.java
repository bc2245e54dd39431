// Stand-in for the editor SDK's event dispatcher: delivers state events to each registered object
// through the event set class that getEventSetClass names for it.
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ImglyEventDispatcher implements EventHandlerInterface {
    /** What an event set class does: call the target's handlers for one event. */
    public interface EventSet {
        void onEvent(Object target, String event);
    }

    private final Map<Object, EventSet> targets = new WeakHashMap<>();

    public ImglyEventDispatcher(StateHandler stateHandler) {
    }

    protected abstract Class<?> getEventSetClass(Object object);

    public synchronized void register(Object target) {
        Class<?> setClass = getEventSetClass(target);
        if (setClass == null || targets.containsKey(target)) return;
        try {
            targets.put(target, (EventSet) setClass.getConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void unregister(Object target) {
        targets.remove(target);
    }

    public void dispatch(String event) {
        Map.Entry<?, ?>[] entries;
        synchronized (this) {
            entries = targets.entrySet().toArray(new Map.Entry<?, ?>[0]);
        }
        for (Map.Entry<?, ?> entry : entries) {
            Object target = entry.getKey();
            if (target != null) ((EventSet) entry.getValue()).onEvent(target, event);
        }
    }
}
