/*
 * Describes the HashFile entity to ObjectBox: a long id with property id 1 and a hash string with
 * property id 2, plus the id accessor and HashFileCursor's factory. hashFileIdRelation declares
 * HashFile's to-many list of HashFileId as the reverse side of each HashFileId's to-one link. The
 * list therefore consists of the HashFileId rows whose hashFileId column holds this HashFile's id.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

import java.util.List;

/**
 * Properties for entity "HashFile".
 */
public final class HashFileInfo implements EntityInfo<HashFile> {
    public final static Class<HashFile> entityClass = HashFile.class;
    public final static CursorFactory<HashFile> cursorFactory = new HashFileCursor.CursorFactory();

    final static IdGetter idGetter = new IdGetter();

    /**
     * Created before the Property and RelationInfo fields below, which all take it as their owner.
     */
    public final static HashFileInfo instance = new HashFileInfo();

    public final static Property<HashFile> idProperty = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<HashFile> hashProperty = new Property<>(instance, 1, 2, String.class, "hash");

    /**
     * Ordinal order. The to-many list has no column here, so it is not a property.
     */
    public final static Property<HashFile>[] properties = new Property[]{
            idProperty,
            hashProperty
    };

    public final static Property<HashFile> primaryKeyProperty = idProperty;

    static final class IdGetter implements io.objectbox.internal.IdGetter<HashFile> {
        @Override
        public long getId(HashFile object) {
            return object.getId();
        }
    }

    /**
     * The arguments are source info, target info, a getter for the source's list, the target
     * property that stores the link, and a getter for the target's to-one. The list is a backlink,
     * filled from HashFileId rows rather than stored on HashFile.
     */
    public final static RelationInfo<HashFile, HashFileId> hashFileIdRelation = new RelationInfo<>(instance, HashFileIdInfo.instance,
            new ToManyGetter<HashFile, HashFileId>() {
                @Override
                public List<HashFileId> getToMany(HashFile source) {
                    return source.getFileId();
                }
            },
            HashFileIdInfo.hashFileIdProperty,
            new ToOneGetter<HashFileId, HashFile>() {
                @Override
                public ToOne<HashFile> getToOne(HashFileId target) {
                    return target.getHashFile();
                }
            });

    @Override
    public Property<HashFile>[] getAllProperties() {
        return properties;
    }

    @Override
    public io.objectbox.internal.IdGetter<HashFile> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<HashFile> getCursorFactory() {
        return cursorFactory;
    }


    @Override
    public Class<HashFile> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "HashFile";
    }

    @Override
    public int getEntityId() {
        // Entity number 3 in the store's model.
        return 3;
    }

    @Override
    public String getDbName() {
        return "HashFile";
    }

    @Override
    public Property<HashFile> getIdProperty() {
        return primaryKeyProperty;
    }
}
