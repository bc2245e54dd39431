/*
 * Tells ObjectBox how an UploadItemMap is stored: five properties (id, taskId, isAutoBackup,
 * dateCreated and uploadParams), the id accessor, and the UploadItemMapCursor factory. The store
 * reads it through the EntityInfo methods, and the cursor reads property ids from its static
 * fields. instance is initialized before the Property fields that name it as owner.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

public final class UploadItemMapInfo implements EntityInfo<UploadItemMap> {
    public final static Class<UploadItemMap> entityClass = UploadItemMap.class;
    public final static CursorFactory<UploadItemMap> cursorFactory = new UploadItemMapCursor.CursorFactory();

    /**
     * UploadItemMapCursor's getId goes through this accessor.
     */
    static final IdGetter idGetter = new IdGetter();

    public final static UploadItemMapInfo instance = new UploadItemMapInfo();

    /**
     * The arguments are owner, ordinal, property id, type, name, primary-key flag and column name.
     * Only this property sets the primary-key flag.
     */
    public final static Property<UploadItemMap> idProperty = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<UploadItemMap> taskIdProperty = new Property<>(instance, 1, 2, String.class, "taskId");
    public final static Property<UploadItemMap> isAutoBackupProperty = new Property<>(instance, 2, 3, Boolean.TYPE, "isAutoBackup");
    /**
     * A plain long column under property id 4. The cursor passes entity.getDateCreated() under
     * this id.
     */
    public final static Property<UploadItemMap> dateCreatedProperty = new Property<>(instance, 3, 4, long.class, "dateCreated");
    /**
     * The column type is String. The converter class and the UploadParams type let reads rebuild
     * the object from the stored text.
     */
    public final static Property<UploadItemMap> uploadParamsProperty = new Property<>(instance, 4, 5, String.class, "uploadParams", false, "uploadParams",
            UploadItemMap.UploadItemConverter.class, UploadParams.class);

    /**
     * Ordinal order, 0 to 4.
     */
    public final static Property<UploadItemMap>[] properties = new Property[]{
            idProperty,
            taskIdProperty,
            isAutoBackupProperty,
            dateCreatedProperty,
            uploadParamsProperty
    };

    public final static Property<UploadItemMap> primaryKeyProperty = idProperty;

    static final class IdGetter implements io.objectbox.internal.IdGetter<UploadItemMap> {
        @Override
        public long getId(UploadItemMap object) {
            return object.getId();
        }
    }


    @Override
    public Property<UploadItemMap>[] getAllProperties() {
        return properties;
    }

    @Override
    public io.objectbox.internal.IdGetter<UploadItemMap> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<UploadItemMap> getCursorFactory() {
        return cursorFactory;
    }


    @Override
    public Class<UploadItemMap> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "UploadItemMap";
    }

    @Override
    public int getEntityId() {
        // Entity number 4 in the store's model.
        return 4;
    }

    @Override
    public String getDbName() {
        return "UploadItemMap";
    }

    @Override
    public Property<UploadItemMap> getIdProperty() {
        return primaryKeyProperty;
    }
}
