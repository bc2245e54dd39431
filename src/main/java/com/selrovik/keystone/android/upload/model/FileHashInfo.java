/*
 * Describes the FileHash entity to ObjectBox: its class, cursor factory, id getter and three
 * properties. It uses entity id 2 and property ids 1 to 3, matching those StoreModel gives
 * FileHash.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

/**
 * Schema of FileHash: an id plus a fileId and its SHA-256 hash.
 */
public final class FileHashInfo implements EntityInfo<FileHash> {
    public final static Class<FileHash> entityClass = FileHash.class;
    public final static CursorFactory<FileHash> cursorFactory = new FileHashCursor.CursorFactory();

    static final IdGetter idGetter = new IdGetter();

    /**
     * Declared before the properties because Java runs static initializers in order and each
     * Property takes instance; if it were placed later, they would get null.
     */
    public final static FileHashInfo instance = new FileHashInfo();

    /**
     * The arguments are ordinal 0, property id 1, type, name, true for the id property, and the
     * database name.
     */
    public final static Property<FileHash> idProperty = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<FileHash> fileIdProperty = new Property<>(instance, 1, 2, String.class, "fileId");
    public final static Property<FileHash> hashProperty = new Property<>(instance, 2, 3, String.class, "hash");

    /**
     * Array order follows the ordinals 0 to 2.
     */
    public final static Property<FileHash>[] properties = new Property[]{idProperty, fileIdProperty, hashProperty};

    public final static Property<FileHash> primaryKeyProperty = idProperty;

    static final class IdGetter implements io.objectbox.internal.IdGetter<FileHash> {
        @Override
        public long getId(FileHash object) {
            return object.getId();
        }
    }

    @Override
    public Property<FileHash>[] getAllProperties() {
        return properties;
    }

    @Override
    public io.objectbox.internal.IdGetter<FileHash> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<FileHash> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public Class<FileHash> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "FileHash";
    }

    @Override
    public int getEntityId() {
        // Must equal the id StoreModel declares for FileHash.
        return 2;
    }

    @Override
    public String getDbName() {
        return "FileHash";
    }

    @Override
    public Property<FileHash> getIdProperty() {
        return primaryKeyProperty;
    }
}
