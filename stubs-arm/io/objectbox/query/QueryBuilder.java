// Stand-in for ObjectBox's query builder on Arm: each condition tests a stored row's property value; conditions are joined by AND.
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.Arrays;
import java.util.function.Predicate;

public class QueryBuilder<T> {
    public enum StringOrder { CASE_INSENSITIVE, CASE_SENSITIVE }

    private final Box<T> box;
    /**
     * Starts as accept-all, so a query built with no conditions matches every row.
     */
    private Predicate<Object[]> conditions = row -> true;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    private QueryBuilder<T> where(Property<T> property, Predicate<Object> test) {
        // The previous predicate is captured in a local first, because reading the field inside
        // the new lambda would make it call itself forever.
        Predicate<Object[]> before = conditions;
        // Earlier conditions run first, and && stops at the first miss. The row holds each
        // property's value at that property's ordinal.
        conditions = row -> before.test(row) && test.test(row[property.ordinal]);
        return this;
    }

    public QueryBuilder<T> equal(Property<T> property, String value, StringOrder order) {
        // A stored value that is not a String, null included, never matches.
        return where(property, stored -> stored instanceof String && (order == StringOrder.CASE_INSENSITIVE
                ? ((String) stored).equalsIgnoreCase(value) : stored.equals(value)));
    }

    public QueryBuilder<T> in(Property<T> property, String[] values, StringOrder order) {
        // An empty values array matches nothing.
        return where(property, stored -> Arrays.stream(values).anyMatch(value -> stored instanceof String
                && (order == StringOrder.CASE_INSENSITIVE ? ((String) stored).equalsIgnoreCase(value) : stored.equals(value))));
    }

    public QueryBuilder<T> equal(Property<T> property, boolean value) {
        return where(property, stored -> Boolean.valueOf(value).equals(stored));
    }

    public QueryBuilder<T> equal(Property<T> property, long value) {
        // Values are compared by longValue, so a stored Double 2.9 truncates to 2 and matches
        // equal(p, 2).
        return where(property, stored -> stored instanceof Number && ((Number) stored).longValue() == value);
    }

    public QueryBuilder<T> less(Property<T> property, long value) {
        return where(property, stored -> stored instanceof Number && ((Number) stored).longValue() < value);
    }

    public Query<T> build() {
        // The query keeps the predicate as it is now, so conditions added to this builder
        // afterwards don't reach it.
        return new Query<>(box, conditions);
    }
}
