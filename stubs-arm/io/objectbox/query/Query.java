// Stand-in for ObjectBox's query on Arm: runs the built conditions over the in-memory Box's rows.
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.exception.NonUniqueResultException;

import java.util.List;
import java.util.function.Predicate;

public class Query<T> {
    private final Box<T> box;
    private final Predicate<Object[]> conditions;

    Query(Box<T> box, Predicate<Object[]> conditions) {
        this.box = box;
        this.conditions = conditions;
    }

    public List<T> find() {
        return box.find(conditions);
    }

    public T findFirst() {
        List<T> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    /** Null when nothing matches; more than one match is an error. */
    public T findUnique() {
        List<T> found = find();
        if (found.size() > 1) throw new NonUniqueResultException("Query does not have a unique result (" + found.size() + " matches)");
        return found.isEmpty() ? null : found.get(0);
    }

    public long remove() {
        return box.remove(conditions);
    }
}
