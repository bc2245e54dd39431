/*
 * Hands out one compiled statement that callers reuse, built lazily from createQuery on first use.
 * acquire claims it with a compare-and-set on inUse. A caller that finds it already claimed gets a
 * freshly compiled statement instead. release frees the reserved statement only when that exact
 * instance is handed back.
 */
package app.database

import androidx.room.RoomDatabase
import java.util.concurrent.atomic.AtomicBoolean
import androidx.sqlite.db.SupportSQLiteStatement

abstract class SharedSQLiteStatement(private val database: RoomDatabase) {
    private val inUse = AtomicBoolean(false)
    private val sharedStatement: Lazy<SupportSQLiteStatement> = lazy { createNewStatement() }

    open fun acquire(): SupportSQLiteStatement {
        assertNotMainThread()
        return getStatement(inUse.compareAndSet(false, true))
    }

    protected open fun assertNotMainThread() {
        database.assertNotMainThread()
    }

    private fun createNewStatement(): SupportSQLiteStatement {
        return database.compileStatement(createQuery())
    }

    open fun release(statement: SupportSQLiteStatement) {
        // This is an identity check, so returning a separately compiled statement leaves the flag
        // set.
        if (statement === sharedStatement.value) {
            inUse.set(false)
        }
    }

    protected abstract fun createQuery(): String

    private fun getStatement(canUseReserved: Boolean): SupportSQLiteStatement {
        return if (canUseReserved) {
            sharedStatement.value
        } else {
            createNewStatement()
        }
    }
}
