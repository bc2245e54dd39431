package heartbeat;

import com.google.firebase.components.Component;

/**
 * Registers an empty {@link HeartBeatMarker} instance as a component.
 */

public class HeartBeatModule {
    /**
     * Registers an anonymous empty marker under the HeartBeatMarker type.
     */
    public static Component<?> create() {
        return Component.of(new HeartBeatMarker() {}, HeartBeatMarker.class);
    }
}
