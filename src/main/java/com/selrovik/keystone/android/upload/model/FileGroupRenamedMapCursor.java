/*
 * Writes FileGroupRenamedMap objects, a long id and one fileGroupId string, to ObjectBox in a
 * single native put. The property id comes from FileGroupRenamedMapInfo, and the store-assigned id
 * is written back onto the entity so later puts update the same row.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class FileGroupRenamedMapCursor extends Cursor<FileGroupRenamedMap> {
    public FileGroupRenamedMapCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
        super(tx, cursorHandle, FileGroupRenamedMapInfo.instance, boxStore);
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<FileGroupRenamedMap> {
        @Override
        public Cursor<FileGroupRenamedMap> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new FileGroupRenamedMapCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    /**
     * FileGroupRenamedMapInfo's accessor, shared so the cursor and the store read ids alike.
     */
    private static final FileGroupRenamedMapInfo.IdGetter factory = FileGroupRenamedMapInfo.idGetter;

    private static final int fileGroupIdIndex = FileGroupRenamedMapInfo.fileGroupIdProperty.id;

    @Override
    public long getId(FileGroupRenamedMap entity) {
        return factory.getId(entity);
    }

    @Override
    public long put(FileGroupRenamedMap entity) {
        String fileGroupId = entity.getFileGroupId();
        // A null fileGroupId maps to property id 0, so that column is left unset. All other slots
        // in the call also carry 0 and are ignored.
        int fileGroupIdOffset = fileGroupId != null ? fileGroupIdIndex : 0;
        // Property ids paired with values; an id of 0 marks an unused slot
        long id = Cursor.collect313311(this.cursor,
                entity.getId(), 3,
                fileGroupIdOffset, fileGroupId,
                0, null, 0, null, 0, null,
                0, 0L, 0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        // When the incoming id is 0 the store hands out a new one. Without this write-back, a
        // second put of the same object would insert it again.
        entity.setId(id);
        return id;
    }

}
