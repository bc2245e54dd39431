// Stand-in for ObjectBox's Box on Arm: rows of property values in memory by id, converters applied, relations kept through their ToOne ids.
package io.objectbox;

import io.objectbox.converter.PropertyConverter;
import io.objectbox.query.QueryBuilder;
import io.objectbox.relation.ToMany;
import io.objectbox.relation.ToOne;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Keeps one entity class's rows in memory. Each row is an array of database values, indexed by
 * property ordinal. Reads rebuild entities from these arrays by reflection.
 */
public class Box<T> {
    private final BoxStore store;
    private final EntityInfo<T> info;
    /**
     * A TreeMap keeps rows in id order, so lastKey is the highest id and find returns entities in
     * id order. Each array holds converted values, and a virtual property's slot holds the target
     * id of its ToOne.
     */
    private final TreeMap<Long, Object[]> rows = new TreeMap<>();

    Box(BoxStore store, EntityInfo<T> info) {
        this.store = store;
        this.info = info;
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    /** A new entity (id 0) gets the next id; the id is written back to it. */
    public long put(T entity) {
        // Every box locks the shared store, the same monitor runInTx takes. So put inside
        // put(Collection) re-enters a lock it already holds.
        synchronized (store) {
            // ToOne targets that need it are put in their own box first, so their ids exist when
            // this row records the target ids.
            for (ToOne<?> toOne : fieldsOf(entity, ToOne.class)) putTarget(toOne);
            long id = info.getIdGetter().getId(entity);
            // A new entity gets the highest id plus one. Ids 1, 2 and 5 give 6, and an empty box
            // gives 1. A non-zero id is kept as given, even for a row not yet stored.
            if (id == 0) id = rows.isEmpty() ? 1 : rows.lastKey() + 1;
            set(entity, info.getIdProperty(), id);
            Property<T>[] properties = info.getAllProperties();
            Object[] row = new Object[properties.length];
            // Each property's ordinal must lie within 0 to length - 1 for this array.
            for (Property<T> property : properties) row[property.ordinal] = databaseValue(entity, property);
            // An existing row with the same id is replaced.
            rows.put(id, row);
            attach(entity);
            for (ToMany<?> toMany : fieldsOf(entity, ToMany.class)) {
                // Pending to-many changes are applied only after this row is stored, under the
                // same lock.
                if (toMany.hasPendingDbChanges()) toMany.applyChangesToDb();
            }
            return id;
        }
    }

    public void put(Collection<T> entities) {
        // The whole collection is put under one store lock, so no other put or find runs in
        // between.
        store.runInTx(() -> entities.forEach(this::put));
    }

    public void removeAll() {
        synchronized (store) {
            // With the rows gone, the next new entity gets id 1 again.
            rows.clear();
        }
    }

    /** Lets the entity's relations reach this store, as an entity read from it does. */
    public void attach(T entity) {
        try {
            // The __boxStore field is looked for in the class and its superclasses; an entity
            // without one is left unchanged.
            Field field = field(entity.getClass(), "__boxStore");
            if (field != null) field.set(entity, store);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entities whose stored values pass the test, in id order. */
    public List<T> find(Predicate<Object[]> test) {
        synchronized (store) {
            List<T> found = new ArrayList<>();
            for (Map.Entry<Long, Object[]> row : rows.entrySet()) {
                // The test sees stored values, converted and with target ids, not entities; only
                // matching rows are built into new entities.
                if (test.test(row.getValue())) found.add(read(row.getValue()));
            }
            return found;
        }
    }

    public long remove(Predicate<Object[]> test) {
        synchronized (store) {
            int before = rows.size();
            // Removing through the values view removes the map entries; the result is how many
            // rows went.
            rows.values().removeIf(test);
            return before - rows.size();
        }
    }

    private <TARGET> void putTarget(ToOne<TARGET> toOne) {
        if (toOne.internalRequiresPutTarget()) {
            store.boxFor(toOne.getRelationInfo().targetInfo.getEntityClass()).put(toOne.getTarget());
        }
    }

    private T read(Object[] row) {
        try {
            // The entity class needs a no-argument constructor; reflection failures come back as
            // IllegalStateException.
            T entity = info.getEntityClass().getDeclaredConstructor().newInstance();
            for (Property<T> property : info.getAllProperties()) {
                Object value = row[property.ordinal];
                if (property.isVirtual) {
                    // A virtual property's stored value is the target id and goes back into the
                    // entity's ToOne, not into a field.
                    toOneOf(entity, property).setTargetId((Long) value);
                } else {
                    // A fresh converter turns the stored value back into the field's type before
                    // it is set.
                    if (property.converterClass != null) value = converter(property).convertToEntityProperty(value);
                    set(entity, property, value);
                }
            }
            attach(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Object databaseValue(T entity, Property<T> property) {
        // A virtual property takes its value from the matching ToOne's target id rather than from
        // a field.
        if (property.isVirtual) return toOneOf(entity, property).getTargetId();
        try {
            Object value = field(entity.getClass(), property.name).get(entity);
            return property.converterClass != null ? converter(property).convertToDatabaseValue(value) : value;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(T entity, Property<T> property, Object value) {
        try {
            field(entity.getClass(), property.name).set(entity, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The to-one whose relation keeps its target id in this virtual property. */
    private ToOne<?> toOneOf(T entity, Property<T> property) {
        for (ToOne<?> toOne : fieldsOf(entity, ToOne.class)) {
            // Properties are compared by identity with the relation's target id property.
            if (toOne.getRelationInfo().targetIdProperty == property) return toOne;
        }
        throw new IllegalStateException("No relation for " + property.name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static PropertyConverter<Object, Object> converter(Property<?> property) {
        try {
            // A new converter is built on every call through its no-argument constructor.
            return (PropertyConverter) property.converterClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <F> List<F> fieldsOf(Object entity, Class<F> type) {
        List<F> values = new ArrayList<>();
        try {
            // Only fields declared on the entity's own class are scanned, not superclasses, and
            // null-valued fields are skipped.
            for (Field field : entity.getClass().getDeclaredFields()) {
                if (type.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(entity);
                    if (value != null) values.add(type.cast(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static Field field(Class<?> type, String name) {
        // The search walks from the class up through its superclasses and returns the first match,
        // or null when none declares the name.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }
}
