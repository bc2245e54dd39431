/*
 * Writes UploadItemMap objects to ObjectBox with one native put: taskId as a String, uploadParams
 * turned into a String by UploadItemConverter, dateCreated as a long and isAutoBackup as an
 * integer flag. Property ids come from UploadItemMapInfo, and the id the store returns is written
 * back onto the entity.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class UploadItemMapCursor extends Cursor<UploadItemMap> {
    public UploadItemMapCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
        super(tx, cursorHandle, UploadItemMapInfo.instance, boxStore);
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<UploadItemMap> {
        @Override
        public Cursor<UploadItemMap> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new UploadItemMapCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    /**
     * Converts UploadParams to the String held in the uploadParams column. Each cursor instance
     * has its own converter.
     */
    private final UploadItemMap.UploadItemConverter converter = new UploadItemMap.UploadItemConverter();

    private static final UploadItemMapInfo.IdGetter factory = UploadItemMapInfo.idGetter;

    /**
     * Property ids from UploadItemMapInfo: taskId 2, isAutoBackup 3, dateCreated 4, uploadParams
     * 5.
     */
    private static final int taskIdIndex = UploadItemMapInfo.taskIdProperty.id;
    private static final int isAutoBackupIndex = UploadItemMapInfo.isAutoBackupProperty.id;
    private static final int dateCreatedIndex = UploadItemMapInfo.dateCreatedProperty.id;
    private static final int uploadParamsIndex = UploadItemMapInfo.uploadParamsProperty.id;

    @Override
    public long getId(UploadItemMap entity) {
        return factory.getId(entity);
    }

    @Override
    public long put(UploadItemMap entity) {
        String taskId = entity.getTaskId();
        // A null taskId sends property id 0, so that column is skipped.
        int taskIdOffset = taskId != null ? taskIdIndex : 0;
        UploadParams uploadParams = entity.getUploadParams();
        // The converter runs only for non-null uploadParams. dateCreated and isAutoBackup follow
        // under their own property ids, with the flag sent as 1 or 0, and the remaining zero slots
        // are ignored.
        int uploadParamsOffset = uploadParams != null ? uploadParamsIndex : 0;
        // Property ids paired with values; an id of 0 marks an unused slot
        long id = Cursor.collect313311(this.cursor,
                entity.getId(), 3,
                taskIdOffset, taskId,
                uploadParamsOffset, uploadParamsOffset != 0 ? converter.convertToDatabaseValue(uploadParams) : null,
                0, null, 0, null,
                dateCreatedIndex, entity.getDateCreated(),
                isAutoBackupIndex, entity.isAutoBackup() ? 1 : 0,
                0, 0,
                0, 0, 0, 0, 0, 0, 0,
                0, 0, 0);
        // A new object carries id 0 and receives the store's id here, so putting it again updates
        // instead of inserting.
        entity.setId(id);
        return id;
    }

}
