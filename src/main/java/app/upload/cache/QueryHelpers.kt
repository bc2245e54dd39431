/*
 * Gives ObjectBox query builders string equality and membership filters that always compare with
 * CASE_INSENSITIVE order, and the upload cache uses them for every string lookup it makes.
 */
package app.upload.cache

import io.objectbox.Property
import io.objectbox.query.QueryBuilder

/**
 * The public names wrap private helpers, so changing the string order in those helpers changes it
 * for all callers.
 */
fun <T> QueryBuilder<T>.equalTo(property: Property<T>, value: String): QueryBuilder<T> {
    return equalToCaseInsensitive(property, value)
}

fun <T> QueryBuilder<T>.inArray(property: Property<T>, items: Array<String>): QueryBuilder<T> {
    return inArrayCaseInsensitive(property, items)
}

private fun <T> QueryBuilder<T>.equalToCaseInsensitive(
    property: Property<T>,
    value: String
): QueryBuilder<T> {
    return equal(property, value, QueryBuilder.StringOrder.CASE_INSENSITIVE)
}

private fun <T> QueryBuilder<T>.inArrayCaseInsensitive(
    property: Property<T>,
    items: Array<String>
): QueryBuilder<T> {
    return `in`(property, items, QueryBuilder.StringOrder.CASE_INSENSITIVE)
}
