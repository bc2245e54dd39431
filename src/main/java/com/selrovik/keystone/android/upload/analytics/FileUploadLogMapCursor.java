/*
 * Writes FileUploadLogMap objects into the ObjectBox store. The factory builds a cursor bound to
 * one transaction and to FileUploadLogMapInfo's metadata. put flattens one entity into a single
 * native collect call, using the property ids read from FileUploadLogMapInfo, so the two classes
 * must agree on them. The id the store returns is written back onto the entity.
 */
package com.selrovik.keystone.android.upload.analytics;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class FileUploadLogMapCursor extends Cursor<FileUploadLogMap> {
    public FileUploadLogMapCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
        super(tx, cursorHandle, FileUploadLogMapInfo.instance, boxStore);
    }

    /**
     * FileUploadLogMapInfo.cursorFactory hands this out, so the store can open a cursor of this
     * type inside a given transaction.
     */
    static final class CursorFactory implements io.objectbox.internal.CursorFactory<FileUploadLogMap> {
        @Override
        public Cursor<FileUploadLogMap> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new FileUploadLogMapCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    /**
     * Turns the UploadLog field into the String stored in the fileUploadLog column. Each cursor
     * instance holds its own converter.
     */
    private final FileUploadLogMap.FileUploadLogConverter converter = new FileUploadLogMap.FileUploadLogConverter();

    private static final FileUploadLogMapInfo.IdGetter factory = FileUploadLogMapInfo.idGetter;

    /**
     * Property ids, not ordinals, are used here, because the native put matches values to columns
     * by id: taskId is 2, isAutoBackup 3, isCompleted 4, isFailed 5 and fileUploadLog 6.
     */
    private static final int taskIdIndex = FileUploadLogMapInfo.taskIdProperty.id;
    private static final int isAutoBackupIndex = FileUploadLogMapInfo.isAutoBackupProperty.id;
    private static final int isCompletedIndex = FileUploadLogMapInfo.isCompletedProperty.id;
    private static final int isFailedIndex = FileUploadLogMapInfo.isFailedProperty.id;
    private static final int fileUploadLogIndex = FileUploadLogMapInfo.fileUploadLogProperty.id;

    @Override
    public long getId(FileUploadLogMap entity) {
        return factory.getId(entity);
    }

    @Override
    public long put(FileUploadLogMap entity) {
        String taskId = entity.getTaskId();
        // A null taskId sends property id 0 in its slot, so the native side leaves the column
        // unset rather than writing a value.
        int taskIdOffset = taskId != null ? taskIdIndex : 0;
        UploadLog fileUploadLog = entity.getFileUploadLog();
        // The converter runs only when the log is non-null, so it never receives null on this
        // path. The three flags follow as 1 or 0 in integer slots under ids 3, 4 and 5. The
        // trailing zeros fill the unused slots.
        int fileUploadLogOffset = fileUploadLog != null ? fileUploadLogIndex : 0;
        // Property ids paired with values; an id of 0 marks an unused slot
        long id = Cursor.collect313311(this.cursor,
                entity.getId(), 3,
                taskIdOffset, taskId,
                fileUploadLogOffset, fileUploadLogOffset != 0 ? converter.convertToDatabaseValue(fileUploadLog) : null,
                0, null, 0, null,
                isAutoBackupIndex, entity.isAutoBackup() ? 1 : 0,
                isCompletedIndex, entity.isCompleted() ? 1 : 0,
                isFailedIndex, entity.isFailed() ? 1 : 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // An entity whose id is 0 is given a new id by the store. Writing that id back means the
        // next put of the same object updates its row instead of inserting a second one.
        entity.setId(id);
        return id;
    }

}
