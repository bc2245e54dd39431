/*
 * Writes HashFileId objects, each a fileId string plus a to-one link to a HashFile stored as the
 * target's id. put first saves a linked HashFile that still needs saving, using a HashFile cursor
 * in the same transaction, so the link can be written with a real target id. It then writes the
 * row, stores the new id on the entity and attaches the box store.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.relation.ToOne;

/**
 * Cursor implementation to put data into HashFileId
 */
public final class HashFileIdCursor extends Cursor<HashFileId> {
    public HashFileIdCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
        super(tx, cursorHandle, HashFileIdInfo.instance, boxStore);
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<HashFileId> {
        @Override
        public Cursor<HashFileId> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new HashFileIdCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private static final HashFileIdInfo.IdGetter idGetter = HashFileIdInfo.idGetter;

    private static final int idValueIndex = HashFileIdInfo.fileIdProperty.id;
    /**
     * Property id of the long column holding the linked HashFile's id, the same property
     * HashFileInfo's relation reads its backlinks from.
     */
    private static final int targetHashFileIndex = HashFileIdInfo.hashFileIdProperty.id;

    @Override
    public long getId(HashFileId entity) {
        return idGetter.getId(entity);
    }

    private void attachBoxStore(HashFileId hashFileId) {
        hashFileId.__boxStore = boxStoreForEntities;
    }

    @Override
    public long put(HashFileId entity) {
        ToOne<HashFile> relationHashFile = entity.getHashFile();
        // internalRequiresPutTarget is true when the linked HashFile must be saved first. Putting
        // it here gives it an id before getTargetId is read in the call below.
        if (relationHashFile != null && relationHashFile.internalRequiresPutTarget()) {
            Cursor<HashFile> targetCursor = getRelationTargetCursor(HashFile.class);
            try {
                relationHashFile.internalPutTarget(targetCursor);
            } finally {
                // Closed in finally so the extra cursor is released even when putting the target
                // throws.
                targetCursor.close();
            }
        }
        String fileId = entity.getFileId();
        int idValueOffset = fileId != null ? idValueIndex : 0;
        // Property ids paired with values; an id of 0 marks an unused slot
        long id = Cursor.collect313311(this.cursor,
                entity.getId(), 3,
                idValueOffset, fileId,
                0, null, 0, null, 0, null,
                targetHashFileIndex, entity.getHashFile().getTargetId(),
                0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        // The store assigns an id when the incoming one is 0. Writing it back turns later puts of
        // this object into updates.
        entity.setId(id);
        // Lets the entity's to-one relation reach the store after this put.
        attachBoxStore(entity);
        return id;
    }

}
