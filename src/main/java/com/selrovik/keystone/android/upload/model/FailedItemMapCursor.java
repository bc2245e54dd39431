/*
 * Writes FailedItemMap objects, which hold only a long id and a fileId string, to ObjectBox
 * through one native put call. The cursor reads fileId's property id from FailedItemMapInfo and
 * writes the id the store returns back onto the entity.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class FailedItemMapCursor extends Cursor<FailedItemMap> {
    public FailedItemMapCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
        super(tx, cursorHandle, FailedItemMapInfo.instance, boxStore);
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<FailedItemMap> {
        @Override
        public Cursor<FailedItemMap> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new FailedItemMapCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    /**
     * FailedItemMapInfo's accessor, reused so the cursor and the store read ids the same way.
     */
    private static final FailedItemMapInfo.IdGetter factory = FailedItemMapInfo.idGetter;

    private static final int fileIdIndex = FailedItemMapInfo.fileIdProperty.id;

    @Override
    public long getId(FailedItemMap entity) {
        return factory.getId(entity);
    }

    @Override
    public long put(FailedItemMap entity) {
        String fileId = entity.getFileId();
        // A null fileId gives property id 0, so the column is left out. Every other slot in the
        // call is passed id 0 and skipped for the same reason.
        int fileIdFileIdOffset = fileId != null ? fileIdIndex : 0;
        // Property ids paired with values; an id of 0 marks an unused slot
        long id = Cursor.collect313311(this.cursor,
                entity.getId(), 3,
                fileIdFileIdOffset, fileId,
                0, null, 0, null, 0, null,
                0, 0L, 0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        // An id of 0 means a new object, so the store assigns one. Keeping it on the object turns
        // later puts into updates.
        entity.setId(id);
        return id;
    }

}
