/*
 * Static helpers for persistence, text and PNG recoloring. saveString and loadString keep one UTF
 * string per record store, and a save replaces all earlier records. loadTextLines splits a
 * resource into the shared lines array, while replace and split are plain string utilities.
 * recolorPng copies PNG bytes and passes the copy to patchPaletteChunk, which edits palette
 * entries and refreshes the chunk checksum with crc32.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtils {
    /**
     * Filled by loadTextLines and set to null at the start of each load.
     */
    public static String[] lines;

    /**
     * Built on the first crc32 call and reused afterwards.
     */
    private static int[] crcTable = null;

    public static final void saveString(String filename, String data) {
        try {
            RecordStore rs;
            // Creates the store if needed, then deletes every existing record so the new record is
            // the only one.
            RecordEnumeration re = (rs = RecordStore.openRecordStore(filename, true)).enumerateRecords(null, null,
                    false);

            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            // writeUTF prefixes a two-byte length, which readUTF in loadString relies on.
            dout.writeUTF(data);
            byte[] bytes = bout.toByteArray();
            rs.addRecord(bytes, 0, bytes.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final String loadString(String filename) {
        // Returned unchanged when the store is missing, empty or unreadable, because every
        // exception is swallowed.
        String result = "";

        try {
            RecordStore rs;
            RecordEnumeration re = (rs = RecordStore.openRecordStore(filename, false))
                    .enumerateRecords(null, null, false);
            // Reads only the first enumerated record; saveString keeps just one.
            byte[] recordData = re.nextRecord();
            rs.closeRecordStore();
            ByteArrayInputStream bin = new ByteArrayInputStream(recordData);
            DataInputStream dataIn = new DataInputStream(bin);
            result = dataIn.readUTF();
        } catch (Exception e) {
        }

        return result;
    }

    public static final boolean loadTextLines(String filename) {
        lines = null;
        String text = new String(ResourceLoader.getInstance().readBytes(filename));
        Tokenizer t = new Tokenizer(text, '\n');
        lines = new String[t.remaining];

        for (int i = 0; i < lines.length; ++i) {
            lines[i] = t.nextToken();
            // Strips a trailing carriage return, so CRLF and LF files give the same lines.
            if (lines[i].endsWith("\r")) {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
        }

        return true;
    }

    /**
     * Replaces every non-overlapping occurrence, scanning left to right and resuming after each
     * match. Example: replace("aXbX", "X", "-") gives "a-b-".
     */
    public static final String replace(String source, String oldString, String newString) {
        if (source.length() == 0) {
            return source;
        } else {
            int oldLength;
            // Besides returning early, this guard keeps the loop from running forever, since
            // indexOf("") always finds a match.
            if ((oldLength = oldString.length()) == 0) {
                return source;
            } else {
                StringBuffer buffer = new StringBuffer();
                int oldIndex = source.indexOf(oldString);

                while (oldIndex != -1) {
                    if (oldIndex != 0) {
                        buffer.append(source.substring(0, oldIndex) + newString);
                    } else {
                        buffer.append(newString);
                    }

                    source = source.substring(oldIndex + oldLength);
                    oldIndex = source.indexOf(oldString);
                }

                buffer.append(source);
                return buffer.toString();
            }
        }
    }

    /**
     * Splits at every delimiter and turns empty fields into null, so the result always has one
     * more element than there are delimiters. Example: split("a^^b", '^') gives {"a", null, "b"},
     * and split("", '^') gives {null}.
     */
    public static final String[] split(String source, char delimiter) {
        Vector buffer = new Vector();
        int start = 0;

        int end;
        for (end = source.indexOf(delimiter); end >= 0; end = source.indexOf(delimiter, start)) {
            String column;
            if ((column = source.substring(start, end))
                    .equals("")) {
                column = null;
            }

            buffer.addElement(column);
            start = end + 1;
        }

        String lastColumn;
        if ((lastColumn = source.substring(start, source.length()))
                .equals("")) {
            lastColumn = null;
        }

        buffer.addElement(lastColumn);
        String[] result;
        end = (result = new String[buffer.size()]).length;

        for (int i = 0; i < end; ++i) {
            result[i] = (String) buffer.elementAt(i);
        }

        return result;
    }

    /**
     * Works on a copy so the caller's bytes are untouched. Returns null when no palette chunk is
     * found. Each colors entry is a palette index followed by three byte values.
     */
    public static final byte[] recolorPng(byte[] data, short[][] colors) {
        byte[] result = new byte[data.length];
        System.arraycopy(data, 0, result, 0, data.length);
        return patchPaletteChunk(result, colors) ? result : null;
    }

    public static final boolean patchPaletteChunk(byte[] data, short[][] plte) {
        // Skips the 8-byte PNG signature, then walks chunks laid out as a 4-byte big-endian
        // length, a 4-byte type, the data and a 4-byte CRC.
        int i = 8;

        while (i < data.length) {
            int startIdx = i;
            int typeOffset = i + 4;
            int chunkLength = (data[i] << 24) + (data[i + 1] << 16) + (data[i + 2] << 8) + (data[i + 3] & 255);
            i += 4;
            byte[] name = new byte[]{data[i++], data[i++], data[i++], data[i++]};
            // "PLTE" chunk: overwrite palette entries, then recompute the chunk CRC
            if (name[0] == 80 && name[1] == 76 && name[2] == 84 && name[3] == 69) {
                int index = i;

                for (int idx = 0; idx < plte.length; ++idx) {
                    // Each palette entry is three bytes, so index 2 writes bytes 6 to 8 of the
                    // chunk data.
                    i = index + plte[idx][0] * 3;
                    data[i++] = (byte) (plte[idx][1] & 255);
                    data[i++] = (byte) (plte[idx][2] & 255);
                    data[i++] = (byte) (plte[idx][3] & 255);
                }

                // The CRC covers the type and the data but not the length, so it starts at
                // typeOffset and spans chunkLength + 4 bytes.
                long crc = crc32(data, typeOffset, chunkLength + 4);
                // The CRC field follows 8 bytes of length and type plus the data, and is written
                // most significant byte first.
                i = startIdx + 8 + chunkLength;
                data[i++] = (byte) ((crc & -16777216L) >> 24);
                data[i++] = (byte) ((crc & 16711680L) >> 16);
                data[i++] = (byte) ((crc & 65280L) >> 8);
                data[i++] = (byte) (crc & 255L);
                // Stops at the first palette chunk.
                return true;
            }

            // Skips the data and the CRC to reach the next chunk's length field.
            i += 4 + chunkLength;
        }

        return false;
    }

    // CRC-32 as used by PNG chunks
    public static final long crc32(byte[] b, int off, int len) {
        // Builds the 256-entry lookup table once; each entry is the CRC of one byte value,
        // computed bit by bit.
        if (crcTable == null) {
            crcTable = new int[256];

            for (int n = 0; n < 256; ++n) {
                int c = n;

                for (int k = 8; --k >= 0; ) {
                    if ((c & 1) != 0) {
                        c = -306674912 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }

                crcTable[n] = c;
            }
        }

        // The register starts with all bits set and is inverted at the end, then masked to an
        // unsigned 32-bit value held in a long.
        int crc = -1;

        while (--len >= 0) {
            crc = crcTable[(crc ^ b[off++]) & 255] ^ crc >>> 8;
        }

        return (crc ^ -1) & 0xffffffffL;
    }
}
