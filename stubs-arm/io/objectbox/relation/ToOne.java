// Stand-in for ObjectBox's to-one relation on Arm: holds the target, or only its id as read from the in-memory store.
package io.objectbox.relation;

import io.objectbox.Cursor;

@SuppressWarnings("unchecked")
public class ToOne<TARGET> {
    private final RelationInfo<Object, TARGET> relationInfo;
    private TARGET target;
    private long targetId;

    public ToOne(Object sourceEntity, RelationInfo<?, TARGET> relationInfo) {
        this.relationInfo = (RelationInfo<Object, TARGET>) relationInfo;
    }

    public RelationInfo<Object, TARGET> getRelationInfo() {
        return relationInfo;
    }

    /** The target set on this relation; one known by id alone is not read back. */
    public TARGET getTarget() {
        return target;
    }

    public void setTarget(TARGET target) {
        this.target = target;
        targetId = target == null ? 0 : relationInfo.targetInfo.getIdGetter().getId(target);
    }

    public long getTargetId() {
        return target != null ? relationInfo.targetInfo.getIdGetter().getId(target) : targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
        target = null;
    }

    /** A target not stored yet must be put before the source. */
    public boolean internalRequiresPutTarget() {
        return target != null && relationInfo.targetInfo.getIdGetter().getId(target) == 0;
    }

    public void internalPutTarget(Cursor<TARGET> targetCursor) {
        targetId = targetCursor.put(target);
    }
}
