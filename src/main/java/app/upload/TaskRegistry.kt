package app.upload

import com.selrovik.keystone.android.upload.upload.enums.NetworkRate
import java.math.BigDecimal

/**
 * The network rate a queue's uploads measured last: the chunk size of the next chunk follows the
 * time the last one took. Uploads start at the smallest chunk.
 */
class TaskRegistry {
    @Volatile
    private var rate = NetworkRate.RATE_0_MIN

    fun currentNetworkRate(): NetworkRate = rate

    /**
     * Takes the first rate whose response time the chunk's seconds stay within.
     */
    fun updateNetworkRate(seconds: Double) {
        val time = BigDecimal(seconds)
        rate = NetworkRate.values().firstOrNull { time <= it.responseTime } ?: NetworkRate.RATE_0_MIN
    }
}
