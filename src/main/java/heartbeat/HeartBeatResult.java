/*
 * Immutable value that pairs a user agent with a list of used dates; create delegates to
 * HeartBeatResultValue, which rejects null arguments.
 */
package heartbeat;

import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * DTO representing heart beat data.
 */

@AutoValue
public abstract class HeartBeatResult {

    public static HeartBeatResult create(String userAgent, List<String> usedDates) {
        return new HeartBeatResultValue(userAgent, usedDates);
    }

    public abstract List<String> getUsedDates();

    public abstract String getUserAgent();

}
