/*
 * Writes HashFile objects, a long id and a hash string. After the row is written, it pushes
 * changes in the entity's to-many list of HashFileId objects to the store. The box store is set on
 * the entity so its relation can reach the store later.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation to put data into HashFile
 */
public final class HashFileCursor extends Cursor<HashFile> {
    public HashFileCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
        super(tx, cursorHandle, HashFileInfo.instance, boxStore);
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<HashFile> {
        @Override
        public Cursor<HashFile> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new HashFileCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
    private static final HashFileInfo.IdGetter factory = HashFileInfo.idGetter;

    /**
     * Property id of the hash column, read from HashFileInfo.
     */
    private static final int hashIndex = HashFileInfo.hashProperty.id;

    @Override
    public long getId(HashFile entity) {
        return factory.getId(entity);
    }

    /**
     * Stores the cursor's box store in the entity's __boxStore field, where the entity's relations
     * look for it.
     */
    private void attachBoxStore(HashFile hashFile) {
        hashFile.__boxStore = boxStoreForEntities;
    }

    @Override
    public long put(HashFile entity) {
        String hash = entity.getHash();
        // A null hash sends id 0, so the column is skipped.
        int hashOffset = hash != null ? hashIndex : 0;
        // Property ids paired with values; an id of 0 marks an unused slot
        long id = Cursor.collect313311(this.cursor,
                entity.getId(), 3,
                hashOffset, hash,
                0, null, 0, null, 0, null,
                0, 0L, 0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        entity.setId(id);
        attachBoxStore(entity);
        // Runs after setId because the HashFileId objects in the list link to this entity by its
        // id, which a new entity has only once the put returns.
        checkApplyToManyToDb(entity.getFileId(), HashFileId.class);
        return id;
    }

}
