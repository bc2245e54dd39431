/*
 * Supplies heart beat data asynchronously as a Task yielding a String.
 */
package heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartBeatController {
    Task<String> getHeartBeatTask();
}
