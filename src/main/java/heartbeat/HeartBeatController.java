package heartbeat;

import pendingtasks.PendingTask;

public interface HeartBeatController {
    /**
     * Returns a pending task whose result is a heartbeat string.
     */
    PendingTask<String> getHeartBeatTask();
}
