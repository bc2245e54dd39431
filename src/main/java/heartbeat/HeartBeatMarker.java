package heartbeat;

/**
 * Marks the heartbeat component that HeartBeatModule registers.
 */
public interface HeartBeatMarker {
}
