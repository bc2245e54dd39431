/*
 * Pairs each response-time step with a network rate and an upload chunk size; steps rise by 2.0
 * while chunk size shrinks as the rate falls.
 */
package com.selrovik.keystone.android.upload.upload.enums

import java.math.BigDecimal

/*
Network data rate chunk sizes by response time for upload.
 */
enum class NetworkRate(responseTime: Double, networkRate: Double, val chunkSize: Int) {
    RATE_1_MAX(0.5, 1.0, 0x1000000),
    RATE_0_875(2.5, 0.875, 0xC47800),
    RATE_0_750(4.5, 0.75, 0x90E000),
    RATE_0_625(6.5, 0.625, 0x653800),
    RATE_0_500(8.5, 0.5, 0x418000),
    RATE_0_375(10.5, 0.375, 0x25B800),
    RATE_0_250(12.5, 0.25, 0x11E000),
    RATE_0_125(14.5, 0.125, 0x5F800),
    RATE_0_MIN(16.5, 0.0, 0x20000);

    /**
     * Response time
     */
    val responseTime: BigDecimal

    /**
     * Network rate
     */
    val networkRate: BigDecimal

    /**
     * BigDecimal(Double) keeps the double's exact binary value; every value here is a multiple of
     * 0.125, so none gains extra digits.
     */
    init {
        this.responseTime = BigDecimal(responseTime)
        this.networkRate = BigDecimal(networkRate)
    }
}
