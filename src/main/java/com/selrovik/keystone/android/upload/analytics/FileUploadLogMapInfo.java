/*
 * Describes the FileUploadLogMap entity to ObjectBox: its class, its six properties each with an
 * ordinal and a property id, its primary key, how to read an object's id, and which cursor factory
 * to use. The store reads these through the EntityInfo methods, while FileUploadLogMapCursor reads
 * property ids straight from the static fields. Static fields initialize top to bottom, so
 * instance exists before the Property objects that take it as their owner.
 */
package com.selrovik.keystone.android.upload.analytics;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

public final class FileUploadLogMapInfo implements EntityInfo<FileUploadLogMap> {
    public final static Class<FileUploadLogMap> entityClass = FileUploadLogMap.class;
    public final static CursorFactory<FileUploadLogMap> cursorFactory = new FileUploadLogMapCursor.CursorFactory();

    /**
     * Shared with FileUploadLogMapCursor, whose getId delegates to it, so the cursor and the store
     * read ids the same way.
     */
    static final IdGetter idGetter = new IdGetter();

    public final static FileUploadLogMapInfo instance = new FileUploadLogMapInfo();

    /**
     * The arguments are owner, ordinal, property id, Java type, name, primary-key flag and column
     * name. Property ids here start at 1, so the 0 the cursor uses for an unused slot never
     * clashes with a real column.
     */
    public final static Property<FileUploadLogMap> idProperty = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<FileUploadLogMap> taskIdProperty = new Property<>(instance, 1, 2, String.class, "taskId");
    public final static Property<FileUploadLogMap> isAutoBackupProperty = new Property<>(instance, 2, 3, Boolean.TYPE, "isAutoBackup");
    public final static Property<FileUploadLogMap> isCompletedProperty = new Property<>(instance, 3, 4, Boolean.TYPE, "isCompleted");
    public final static Property<FileUploadLogMap> isFailedProperty = new Property<>(instance, 4, 5, Boolean.TYPE, "isFailed");
    /**
     * The column type is String. The last two arguments name the converter and the UploadLog type
     * it maps, which lets a read turn the stored text back into an UploadLog.
     */
    public final static Property<FileUploadLogMap> fileUploadLogProperty = new Property<>(instance, 5, 6, String.class, "fileUploadLog", false, "fileUploadLog",
            FileUploadLogMap.FileUploadLogConverter.class, UploadLog.class);

    /**
     * Kept in ordinal order, index 0 to 5, matching each property's second constructor argument.
     */
    public final static Property<FileUploadLogMap>[] properties = new Property[]{
            idProperty,
            taskIdProperty,
            isAutoBackupProperty,
            isCompletedProperty,
            isFailedProperty,
            fileUploadLogProperty
    };

    static final class IdGetter implements io.objectbox.internal.IdGetter<FileUploadLogMap> {
        @Override
        public long getId(FileUploadLogMap object) {
            return object.getId();
        }
    }


    @Override
    public Property<FileUploadLogMap>[] getAllProperties() {
        return properties;
    }

    /**
     * Refers to the same object as idProperty, the only property built with the primary-key flag
     * set.
     */
    public final static Property<FileUploadLogMap> primaryKeyProperty = idProperty;

    @Override
    public io.objectbox.internal.IdGetter<FileUploadLogMap> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<FileUploadLogMap> getCursorFactory() {
        return cursorFactory;
    }


    @Override
    public Class<FileUploadLogMap> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "FileUploadLogMap";
    }

    @Override
    public int getEntityId() {
        // This entity's number in the store's model. Every entity shown in this code uses a
        // different one: 1, 3, 4, 5, 6 and 8.
        return 8;
    }

    @Override
    public String getDbName() {
        return "FileUploadLogMap";
    }

    @Override
    public Property<FileUploadLogMap> getIdProperty() {
        return primaryKeyProperty;
    }
}
