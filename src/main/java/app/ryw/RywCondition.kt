/*
 * Declares conditions identified by id, checked and read against keyed data maps.
 */
package app.ryw

import app.rywdata.RywValue

interface RywCondition {
    val id: String
    fun isMet(dataMaps: Map<String, Map<RywKey, RywValue>>): Boolean
    fun getRywData(dataMaps: Map<String, Map<RywKey, RywValue>>): RywValue?
}
