/*
 * Describes FileGroupRenamedMap to ObjectBox: a long primary key (property id 1) and a String
 * fileGroupId (property id 2), together with the id accessor and the factory for
 * FileGroupRenamedMapCursor. The store uses it through the EntityInfo methods, and the cursor
 * takes fileGroupId's property id from the static field.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

public final class FileGroupRenamedMapInfo implements EntityInfo<FileGroupRenamedMap> {
    public final static Class<FileGroupRenamedMap> entityClass = FileGroupRenamedMap.class;
    public final static CursorFactory<FileGroupRenamedMap> cursorFactory = new FileGroupRenamedMapCursor.CursorFactory();

    static final IdGetter idGetter = new IdGetter();

    /**
     * Must be initialized before the Property fields, which all reference it as their owner.
     */
    public final static FileGroupRenamedMapInfo instance = new FileGroupRenamedMapInfo();

    /**
     * The arguments are owner, ordinal, property id, type, name, primary-key flag and column name.
     */
    public final static Property<FileGroupRenamedMap> idProperty = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<FileGroupRenamedMap> fileGroupIdProperty = new Property<>(instance, 1, 2, String.class, "fileGroupId");

    /**
     * Ordinal order, 0 then 1.
     */
    public final static Property<FileGroupRenamedMap>[] properties = new Property[]{
            idProperty,
            fileGroupIdProperty
    };

    public final static Property<FileGroupRenamedMap> primaryKeyProperty = idProperty;

    static final class IdGetter implements io.objectbox.internal.IdGetter<FileGroupRenamedMap> {
        @Override
        public long getId(FileGroupRenamedMap object) {
            return object.getId();
        }
    }


    @Override
    public Property<FileGroupRenamedMap>[] getAllProperties() {
        return properties;
    }

    @Override
    public io.objectbox.internal.IdGetter<FileGroupRenamedMap> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<FileGroupRenamedMap> getCursorFactory() {
        return cursorFactory;
    }


    @Override
    public Class<FileGroupRenamedMap> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "FileGroupRenamedMap";
    }

    @Override
    public int getEntityId() {
        // Entity number 1 in the store's model.
        return 1;
    }

    @Override
    public String getDbName() {
        return "FileGroupRenamedMap";
    }

    @Override
    public Property<FileGroupRenamedMap> getIdProperty() {
        return primaryKeyProperty;
    }
}
