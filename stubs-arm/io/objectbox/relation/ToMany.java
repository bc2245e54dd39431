// Stand-in for ObjectBox's backlinked to-many relation on Arm: read from the targets whose to-one points at the source; adds and removals are written through those to-ones.
package io.objectbox.relation;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.Property;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a list view of a source's targets: it is read lazily, edited in memory, and written back
 * only by applyChangesToDb, which replays the edits recorded in added and removed.
 */
@SuppressWarnings("unchecked")
public class ToMany<TARGET> extends AbstractList<TARGET> {
    private final Object entity;
    private final RelationInfo<Object, TARGET> relationInfo;
    /**
     * Null until entities() first loads it, and never reloaded after that, so it does not see rows
     * changed elsewhere.
     */
    private List<TARGET> entities;
    private final List<TARGET> added = new ArrayList<>();
    private final List<TARGET> removed = new ArrayList<>();

    public ToMany(Object sourceEntity, RelationInfo<?, TARGET> relationInfo) {
        this.entity = sourceEntity;
        this.relationInfo = (RelationInfo<Object, TARGET>) relationInfo;
    }

    private BoxStore boxStore() {
        try {
            // The store comes from the source's __boxStore field. A class without that field, or a
            // field left unset, reads as detached.
            Field field = entity.getClass().getDeclaredField("__boxStore");
            field.setAccessible(true);
            return (BoxStore) field.get(entity);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private long sourceId() {
        return relationInfo.sourceInfo.getIdGetter().getId(entity);
    }

    private Box<TARGET> targetBox(BoxStore store) {
        return store.boxFor(relationInfo.targetInfo.getEntityClass());
    }

    /** Read on first use from a stored, attached source; a new source starts empty. */
    private List<TARGET> entities() {
        if (entities == null) {
            entities = new ArrayList<>();
            BoxStore store = boxStore();
            // Id 0 marks a source that is not stored yet, which has no targets to load.
            if (store != null && sourceId() != 0) {
                entities.addAll(targetBox(store).query()
                        .equal((Property<TARGET>) relationInfo.targetIdProperty, sourceId()).build().find());
            }
        }
        return entities;
    }

    @Override
    public TARGET get(int index) {
        return entities().get(index);
    }

    @Override
    public int size() {
        return entities().size();
    }

    @Override
    public void add(int index, TARGET target) {
        entities().add(index, target);
        // Re-adding a target whose removal is pending cancels that removal instead of recording an
        // add: remove(0) then add(0, same) leaves both lists empty.
        if (!removeSame(removed, target)) added.add(target);
    }

    @Override
    public TARGET remove(int index) {
        TARGET target = entities().remove(index);
        if (!removeSame(added, target)) removed.add(target);
        return target;
    }

    @Override
    public TARGET set(int index, TARGET target) {
        // Built on remove and add so the pending lists stay paired, and setting the same object
        // back nets to no change.
        TARGET old = remove(index);
        add(index, target);
        return old;
    }

    /** Changes are tracked by object, not by equals. */
    private static <T> boolean removeSame(List<T> list, T target) {
        return list.removeIf(each -> each == target);
    }

    public boolean hasPendingDbChanges() {
        return !added.isEmpty() || !removed.isEmpty();
    }

    /** Points the added targets' to-ones at the source and clears the removed ones', putting each target. */
    public void applyChangesToDb() {
        BoxStore store = boxStore();
        // Checked before the transaction, so a detached source throws with nothing written and the
        // pending lists kept.
        if (store == null || sourceId() == 0) throw new IllegalStateException("The source entity is not attached to a store");
        store.runInTx(() -> {
            for (TARGET target : removed) {
                // Clearing the to-one also zeroes its target id, so the put stores the target
                // unlinked.
                relationInfo.backlinkToOneGetter.getToOne(target).setTarget(null);
                targetBox(store).put(target);
            }
            for (TARGET target : added) {
                relationInfo.backlinkToOneGetter.getToOne(target).setTarget(entity);
                targetBox(store).put(target);
            }
            // Cleared only after every put, so a put that throws skips these lines and leaves the
            // changes pending.
            removed.clear();
            added.clear();
        });
    }
}
