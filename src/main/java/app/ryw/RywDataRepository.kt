package app.ryw

import app.rywdata.RywValue
import bc.v_2

/**
 * Stores RYW data under a key and lets conditions be awaited and resolved by id.
 */
interface RywDataRepository {
    /**
     * All members are suspend functions, so callers must run inside a coroutine.
     */
    suspend fun setRywData(id: String, key: RywKey, data: RywValue)
    suspend fun resolveConditionsWithID(key: String)
    suspend fun getRywDataFromAwaitableCondition(condition: RywCondition) : v_2<RywValue>
}
