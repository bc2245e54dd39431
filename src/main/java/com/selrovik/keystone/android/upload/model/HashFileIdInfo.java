/*
 * Describes the HashFileId entity to ObjectBox: its class, cursor factory, id getter, three
 * properties and its to-one relation to HashFile. Each EntityInfo getter returns one of the static
 * fields, so all callers share the same objects. The relation uses hashFileIdProperty as the
 * stored link and reaches the linked HashFile through each entity's ToOne.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

/**
 * Schema of HashFileId: an id, an indexed fileId and the id of the HashFile it belongs to.
 */
public final class HashFileIdInfo implements EntityInfo<HashFileId> {
    public final static Class<HashFileId> entityClass = HashFileId.class;
    public final static CursorFactory<HashFileId> cursorFactory = new HashFileIdCursor.CursorFactory();

    static final IdGetter idGetter = new IdGetter();

    /**
     * Declared before the Property and RelationInfo fields that pass it, because static fields are
     * initialized in the order they appear.
     */
    public final static HashFileIdInfo instance = new HashFileIdInfo();

    /**
     * The first number of each Property matches its index in properties below (0, 1, 2).
     */
    public final static Property<HashFileId> idProperty = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<HashFileId> fileIdProperty = new Property<>(instance, 1, 2, String.class, "fileId");
    public final static Property<HashFileId> hashFileIdProperty = new Property<>(instance, 2, 3, long.class, "hashFileId", true);

    public final static Property<HashFileId>[] properties = new Property[]{idProperty, fileIdProperty, hashFileIdProperty};

    public final static Property<HashFileId> primaryKeyProperty = idProperty;

    /**
     * Links HashFileId to HashFile through hashFileIdProperty, and reads the relation from an
     * entity through the getter given here.
     */
    public final static RelationInfo<HashFileId, HashFile> hashFileRelation = new RelationInfo<>(instance, HashFileInfo.instance,
            hashFileIdProperty, new ToOneGetter<HashFileId, HashFile>() {
                @Override
                public ToOne<HashFile> getToOne(HashFileId entity) {
                    return entity.getHashFile();
                }
            });

    static final class IdGetter implements io.objectbox.internal.IdGetter<HashFileId> {
        @Override
        public long getId(HashFileId object) {
            return object.getId();
        }
    }

    @Override
    public Property<HashFileId>[] getAllProperties() {
        return properties;
    }

    @Override
    public io.objectbox.internal.IdGetter<HashFileId> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<HashFileId> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public Class<HashFileId> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        // The entity name and the database name are the same string.
        return "HashFileId";
    }

    @Override
    public int getEntityId() {
        return 7;
    }

    @Override
    public String getDbName() {
        return "HashFileId";
    }

    @Override
    public Property<HashFileId> getIdProperty() {
        return primaryKeyProperty;
    }
}
