package app.image

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool

/**
 * OkHttp 连接池提供者
 * 提供共享的 ConnectionPool 实例
 */
object ConnectionPoolProvider {
    
    /**
     * 连接池配置：最大空闲连接数 8，连接保持活动时间 10 秒
     */
	private val connectionPool = ConnectionPool(8, 10L, TimeUnit.SECONDS)

    /**
     * 获取共享的 ConnectionPool 实例
     */
    fun getConnectionPool(): ConnectionPool {
        // Same instance on every call, so clients sharing it reuse idle connections.
        return connectionPool
    }
}
