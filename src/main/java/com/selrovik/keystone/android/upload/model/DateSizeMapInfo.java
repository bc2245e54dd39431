/*
 * Metadata for the DateSizeMap entity: three properties (id, fileId and pair), the id accessor,
 * and the factory that creates DateSizeMapCursor. The store reads it through the EntityInfo
 * methods, and the cursor reads property ids from its static fields. instance is created before
 * the Property fields that refer to it, as static initialization order requires.
 */
package com.selrovik.keystone.android.upload.model;

import app.thumbnail.Pair2;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

public final class DateSizeMapInfo implements EntityInfo<DateSizeMap> {
    public final static Class<DateSizeMap> entityClass = DateSizeMap.class;
    public final static CursorFactory<DateSizeMap> cursorFactory = new DateSizeMapCursor.CursorFactory();

    /**
     * DateSizeMapCursor's getId delegates here.
     */
    static final IdGetter idGetter = new IdGetter();

    public final static DateSizeMapInfo instance = new DateSizeMapInfo();

    /**
     * Property id 1 is the long primary key. fileId and pair take ids 2 and 3, the numbers
     * DateSizeMapCursor passes to the native put.
     */
    public final static Property<DateSizeMap> idProperty = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<DateSizeMap> fileIdProperty = new Property<>(instance, 1, 2, String.class, "fileId");
    /**
     * Stored as a String. The Pair2 value goes through DateSizeConverter.
     */
    public final static Property<DateSizeMap> pairProperty = new Property<>(instance, 2, 3, String.class, "pair", false, "pair",
            DateSizeMap.DateSizeConverter.class, Pair2.class);

    /**
     * Kept in ordinal order 0, 1, 2.
     */
    public final static Property<DateSizeMap>[] properties = new Property[]{
            idProperty,
            fileIdProperty,
            pairProperty
    };

    static final class IdGetter implements io.objectbox.internal.IdGetter<DateSizeMap> {
        @Override
        public long getId(DateSizeMap object) {
            return object.getId();
        }
    }


    @Override
    public Property<DateSizeMap>[] getAllProperties() {
        return properties;
    }

    public final static Property<DateSizeMap> primaryKeyProperty = idProperty;

    @Override
    public io.objectbox.internal.IdGetter<DateSizeMap> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<DateSizeMap> getCursorFactory() {
        return cursorFactory;
    }


    @Override
    public Class<DateSizeMap> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "DateSizeMap";
    }

    @Override
    public int getEntityId() {
        // Numbers this entity in the store's model, apart from the other entities shown here (1,
        // 3, 4, 6 and 8).
        return 5;
    }

    @Override
    public String getDbName() {
        return "DateSizeMap";
    }

    @Override
    public Property<DateSizeMap> getIdProperty() {
        return primaryKeyProperty;
    }
}
