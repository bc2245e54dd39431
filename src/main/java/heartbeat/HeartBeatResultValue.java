/*
 * Concrete HeartBeatResult that null-checks both fields and bases equality, hashing and toString
 * on them.
 */
package heartbeat;

import java.util.List;

final class HeartBeatResultValue extends HeartBeatResult {

    private final String userAgent;

    private final List<String> usedDates;

    /**
     * Each null argument raises a NullPointerException that names it; the list reference is stored
     * as passed.
     */
    HeartBeatResultValue(String userAgent, List<String> usedDates) {
        if (userAgent == null) {
            throw new NullPointerException("Null userAgent");
        }
        this.userAgent = userAgent;
        if (usedDates == null) {
            throw new NullPointerException("Null usedDates");
        }
        this.usedDates = usedDates;
    }

    @Override
    public List<String> getUsedDates() {
        return usedDates;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any HeartBeatResult implementation can be equal, since the other side is read through
        // its getters.
        if (o instanceof HeartBeatResult) {
            HeartBeatResult that = (HeartBeatResult) o;
            return (this.userAgent.equals(that.getUserAgent()))
                    && (this.usedDates.equals(that.getUsedDates()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Multiplying by 1000003 and XOR-ing each field hash gives equal results equal hashes.
        int h = 1;
        h *= 1000003;
        h ^= userAgent.hashCode();
        h *= 1000003;
        h ^= usedDates.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "HeartBeatResult{userAgent=" + userAgent + ", usedDates=" + usedDates + "}";
    }

}
