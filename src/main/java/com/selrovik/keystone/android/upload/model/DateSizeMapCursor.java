/*
 * Writes DateSizeMap objects to ObjectBox with one native call per put. The fileId is stored as a
 * String, and the Pair2<Long, Long> pair is stored as a String produced by DateSizeConverter.
 * Property ids come from DateSizeMapInfo, and the id the store returns is written back onto the
 * entity.
 */
package com.selrovik.keystone.android.upload.model;

import app.thumbnail.Pair2;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class DateSizeMapCursor extends Cursor<DateSizeMap> {
    public DateSizeMapCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
        super(tx, cursorHandle, DateSizeMapInfo.instance, boxStore);
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<DateSizeMap> {
        @Override
        public Cursor<DateSizeMap> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DateSizeMapCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    /**
     * Converts the Pair2 pair to the String held in the pair column.
     */
    private final DateSizeMap.DateSizeConverter converter = new DateSizeMap.DateSizeConverter();

    private static final DateSizeMapInfo.IdGetter factory = DateSizeMapInfo.idGetter;

    private static final int fileIdIndex = DateSizeMapInfo.fileIdProperty.id;
    private static final int pairIndex = DateSizeMapInfo.pairProperty.id;

    @Override
    public long getId(DateSizeMap entity) {
        return factory.getId(entity);
    }

    @Override
    public long put(DateSizeMap entity) {
        String fileId = entity.getFileId();
        // A null fileId yields property id 0, so the native call skips that column.
        int fileIdFileIdOffset = fileId != null ? fileIdIndex : 0;
        Pair2<Long, Long> pair = entity.getPair();
        // The converter runs only for a non-null pair. The remaining slots, one string, one byte
        // array, three longs, three ints, a float and a double, all carry id 0 and are ignored.
        int pairOffset = pair != null ? pairIndex : 0;
        // Property ids paired with values; an id of 0 marks an unused slot
        long id = Cursor.collect313311(this.cursor,
                entity.getId(), 3,
                fileIdFileIdOffset, fileId,
                pairOffset, pairOffset != 0 ? converter.convertToDatabaseValue(pair) : null,
                0, null, 0, null,
                0, 0L, 0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        // The store assigns a new id when the entity's id is 0. Keeping it on the object makes the
        // next put an update.
        entity.setId(id);
        return id;
    }

}
