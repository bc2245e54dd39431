/*
 * Writes FileHash objects, a long id and two nullable strings fileId and hash, to ObjectBox in one
 * native put. valueIndex holds fileId's property id and otherValueIndex holds hash's, both read
 * from FileHashInfo. The id the store returns is written back onto the entity.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class FileHashCursor extends Cursor<FileHash> {
    public FileHashCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
        super(tx, cursorHandle, FileHashInfo.instance, boxStore);
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<FileHash> {
        @Override
        public Cursor<FileHash> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new FileHashCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    /**
     * FileHashInfo's accessor. getId delegates to it.
     */
    private static final FileHashInfo.IdGetter factory = FileHashInfo.idGetter;

    private static final int valueIndex = FileHashInfo.fileIdProperty.id;
    private static final int otherValueIndex = FileHashInfo.hashProperty.id;

    @Override
    public long getId(FileHash entity) {
        return factory.getId(entity);
    }

    @Override
    public long put(FileHash entity) {
        String fileId = entity.getFileId();
        int valueOffset = fileId != null ? valueIndex : 0;
        String hash = entity.getHash();
        // Each string is paired with its own property id, or with 0 when it is null. For example,
        // a null fileId with a non-null hash stores only the hash.
        int otherValueOffset = hash != null ? otherValueIndex : 0;
        // Property ids paired with values; an id of 0 marks an unused slot
        long id = Cursor.collect313311(this.cursor,
                entity.getId(), 3,
                valueOffset, fileId,
                otherValueOffset, hash,
                0, null, 0, null,
                0, 0L, 0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        // A new object arrives with id 0 and leaves with the id the store assigned, so putting it
        // again updates the same row.
        entity.setId(id);
        return id;
    }

}
