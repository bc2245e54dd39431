package app.database

import androidx.room.RoomDatabase
import java.util.concurrent.atomic.AtomicBoolean
import t0.k_2

abstract class SharedSQLiteStatement(private val database: RoomDatabase) {
    private val inUse = AtomicBoolean(false)
    private val sharedStatement: Lazy<k_2> = lazy { createNewStatement() }

    open fun acquire(): k_2 {
        assertNotMainThread()
        // Only the caller that flips inUse from false to true gets the shared statement;
        // concurrent callers get a fresh one.
        return getStatement(inUse.compareAndSet(false, true))
    }

    protected open fun assertNotMainThread() {
        database.c()
    }

    private fun createNewStatement(): k_2 {
        return database.f(createQuery())
    }

    open fun release(statement: k_2) {
        // Only releasing the shared statement clears inUse; fresh statements leave the flag
        // unchanged.
        if (statement === sharedStatement.value) {
            inUse.set(false)
        }
    }

    protected abstract fun createQuery(): String

    private fun getStatement(canUseReserved: Boolean): k_2 {
        return if (canUseReserved) {
            sharedStatement.value
        } else {
            createNewStatement()
        }
    }
}
