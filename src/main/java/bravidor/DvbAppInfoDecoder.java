/*
 * Decodes a section whose first byte is 0x74 into a Metadata holding one AppInfoTable per entry
 * that has both a name string and a label string. decode checks and consumes that first byte, then
 * wraps the backing array from index 0 up to the limit in a ParsableBitArray. parseAppInfo walks
 * the header, skips the common descriptors, then loops over entries and each entry's descriptor
 * loop. When no entry qualifies, the result is null.
 */
package bravidor;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;
import com.google.android.exoplayer2.metadata.SimpleMetadataDecoder;
import com.google.android.exoplayer2.metadata.dvbsi.AppInfoTable;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes Ait. */

public final class DvbAppInfoDecoder extends SimpleMetadataDecoder {

    private static Metadata parseAppInfo(ParsableBitArray data) {
        data.skipBits(12);
        int tableSectionLength = data.readBits(12);
        // The position is 3 after the 12-bit length, and the last 4 bytes are excluded; e.g. a
        // length of 100 gives an end of 99.
        int tableSectionEnd = data.getBytePosition() + tableSectionLength - 4;
        data.skipBits(44);
        int commonDescriptorLength = data.readBits(12);
        data.skipBytes(commonDescriptorLength);
        // These 16 bits are skipped; the entry loop below stops at tableSectionEnd rather than at
        // any length stored here.
        data.skipBits(16);
        List<AppInfoTable> appInfoTables = new ArrayList<>();
        while (data.getBytePosition() < tableSectionEnd) {
            data.skipBits(48);
            int appControlCode = data.readBits(8);
            data.skipBits(4);
            int descriptorsLoopLength = data.readBits(12);
            int descriptorsLoopEndPos = data.getBytePosition() + descriptorsLoopLength;
            String applicationName = null;
            String transportProtocolLabel = null;
            while (data.getBytePosition() < descriptorsLoopEndPos) {
                int descriptorTag = data.readBits(8);
                int descriptorLength = data.readBits(8);
                int descriptorEndPos = data.getBytePosition() + descriptorLength;
                if (descriptorTag == 0x02) {
                    int applicationProfile = data.readBits(16);
                    data.skipBits(8);
                    if (applicationProfile == 0x03) {
                        // The string and the counted list of length-prefixed entries repeat until
                        // the descriptor ends, so a later string replaces an earlier one.
                        while (data.getBytePosition() < descriptorEndPos) {
                            int appNameLen = data.readBits(8);
                            applicationName = data.readBytesAsString(appNameLen, Charsets.US_ASCII);
                            int appEntryCount = data.readBits(8);
                            for (int i = 0; i < appEntryCount; i++) {
                                data.skipBytes(data.readBits(8));
                            }

                        }
                    }
                } else if (descriptorTag == 0x15) {
                    transportProtocolLabel = data.readBytesAsString(descriptorLength, Charsets.US_ASCII);
                }
                // Jumping to the descriptor end skips unknown tags and any bytes left unread,
                // whatever the branch above consumed.
                data.setPosition(descriptorEndPos * 8);
            }
            data.setPosition(descriptorsLoopEndPos * 8);
            if (applicationName != null && transportProtocolLabel != null) {
                // A non-empty label is appended, so a name "abc" with a label "x/" gives "abcx/";
                // an entry missing either string is dropped.
                String appName = transportProtocolLabel.length() != 0 ? applicationName.concat(transportProtocolLabel)
                        : new String(applicationName);
                appInfoTables.add(new AppInfoTable(appControlCode, appName));
            }
        }
        return appInfoTables.isEmpty() ? null : new Metadata(appInfoTables);
    }

    @Override
    protected Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer) {
        // only sections starting with 0x74 are parsed
        if (buffer.get() != 0x74) {
            return null;
        }
        // The array is read from index 0, so the 0x74 byte consumed above is read again as the
        // first 8 of the 12 bits skipped in parseAppInfo.
        ParsableBitArray data = new ParsableBitArray(buffer.array(), buffer.limit());
        return parseAppInfo(data);
    }
}
