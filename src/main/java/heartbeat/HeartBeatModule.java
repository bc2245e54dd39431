package heartbeat;

import componentregistry.ComponentRegistration;

/**
 * Registers an empty {@link HeartBeatMarker} instance as a component.
 */

public class HeartBeatModule {
    /**
     * Registers an anonymous empty marker under the HeartBeatMarker type.
     */
    public static ComponentRegistration<?> create() {
        return ComponentRegistration.ofInstance(new HeartBeatMarker() {}, HeartBeatMarker.class);
    }
}
