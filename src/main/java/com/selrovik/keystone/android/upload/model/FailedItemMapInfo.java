/*
 * Tells ObjectBox what a FailedItemMap looks like: a long primary key with property id 1 and a
 * String fileId with property id 2, plus the id accessor and the FailedItemMapCursor factory. The
 * store reads it through the EntityInfo methods, and FailedItemMapCursor reads from its static
 * fields.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

public final class FailedItemMapInfo implements EntityInfo<FailedItemMap> {
    public final static Class<FailedItemMap> entityClass = FailedItemMap.class;
    public final static CursorFactory<FailedItemMap> cursorFactory = new FailedItemMapCursor.CursorFactory();

    static final IdGetter idGetter = new IdGetter();

    /**
     * Created before the Property fields below, since each of them takes this instance as its
     * owner.
     */
    public final static FailedItemMapInfo instance = new FailedItemMapInfo();

    public final static Property<FailedItemMap> idProperty = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<FailedItemMap> fileIdProperty = new Property<>(instance, 1, 2, String.class, "fileId");

    /**
     * Kept in ordinal order, id first, then fileId.
     */
    public final static Property<FailedItemMap>[] properties = new Property[]{
            idProperty,
            fileIdProperty
    };

    public final static Property<FailedItemMap> primaryKeyProperty = idProperty;

    /**
     * Reads the id straight from the object. FailedItemMapCursor's getId goes through this
     * accessor.
     */
    static final class IdGetter implements io.objectbox.internal.IdGetter<FailedItemMap> {
        @Override
        public long getId(FailedItemMap object) {
            return object.getId();
        }
    }


    @Override
    public Property<FailedItemMap>[] getAllProperties() {
        return properties;
    }

    @Override
    public io.objectbox.internal.IdGetter<FailedItemMap> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<FailedItemMap> getCursorFactory() {
        return cursorFactory;
    }


    @Override
    public Class<FailedItemMap> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "FailedItemMap";
    }

    @Override
    public int getEntityId() {
        // Entity number 6 in the store's model.
        return 6;
    }

    @Override
    public String getDbName() {
        return "FailedItemMap";
    }

    @Override
    public Property<FailedItemMap> getIdProperty() {
        return primaryKeyProperty;
    }
}
