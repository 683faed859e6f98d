// Trigonometry, resource and string helpers, plus PNG palette recolouring.
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Static helpers: integer sine and cosine scaled by 1024, opening a resource as a
 * DataInputStream, replacing substrings, and rewriting the palette of an indexed-colour PNG.
 */
public final class Trig {

    /** The CRC-32 lookup table (polynomial 0xEDB88320), built on first use. */
    private static int[] crcTable = null;

    private Trig() {
    }

    /**
     * Returns sin(degrees) multiplied by 1024, for any int angle.
     */
    public static int sin(int degrees) {
        return (int) GeometryMath.sinScaled(degrees);
    }

    /**
     * Returns cos(degrees) multiplied by 1024, for any int angle.
     */
    public static int cos(int degrees) {
        return (int) GeometryMath.cosScaled(degrees);
    }

    /**
     * Opens a resource from the jar, for example "/motos.lqa". A missing resource is reported and
     * gives a stream whose first read fails, so callers see the failure where they already catch it.
     */
    public static DataInputStream openResource(String path) {
        InputStream in = null;
        try {
            in = Trig.class.getResourceAsStream(path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (in == null) {
            System.out.println("ERROR: resource " + path + " not found");
        }
        // getResourceAsStream gives null for a missing path; wrapping null makes the first read
        // throw NullPointerException.
        return new DataInputStream(in);
    }

    /**
     * Returns text with every occurrence of key replaced by value. An empty key leaves the text
     * unchanged.
     */
    public static String replace(String text, String key, String value) {
        // An empty key would match at every position, and the loop would never move past it.
        if (text == null || key == null || key.length() == 0) {
            return text;
        }
        int found = text.indexOf(key);
        // With no match the same string is returned, without copying.
        if (found < 0) {
            return text;
        }
        StringBuffer buffer = new StringBuffer(text.length() + 16);
        int from = 0;
        while (found >= 0) {
            buffer.append(text.substring(from, found));
            buffer.append(value);
            // The search resumes after the match, so matches never overlap: key "aa" in "aaa"
            // replaces only the first two characters.
            from = found + key.length();
            found = text.indexOf(key, from);
        }
        buffer.append(text.substring(from));
        return buffer.toString();
    }

    /**
     * Rewrites entries of the PLTE chunk of the PNG held in png, in place. Each palette int holds
     * the palette index in its top byte and the 24-bit RGB colour below it; indexes past the end
     * of the chunk are skipped. The chunk's CRC-32 is then recomputed. A PNG without a PLTE chunk
     * is left untouched.
     */
    public static void applyPalette(byte[] png, int[] palette) {
        if (png == null || palette == null) {
            return;
        }
        // Chunks start after the 8-byte signature: length, type, data, CRC.
        int pos = 8;
        // 12 bytes is the smallest chunk: 4 of length, 4 of type and a 4-byte CRC with no data.
        while (pos + 12 <= png.length) {
            int length = readInt(png, pos);
            int typeStart = pos + 4;
            int dataStart = pos + 8;
            // A negative or overlong length stops the scan, so nothing is written past the array.
            if (length < 0 || dataStart + length + 4 > png.length) {
                return;
            }
            if (png[typeStart] == 'P' && png[typeStart + 1] == 'L' && png[typeStart + 2] == 'T'
                    && png[typeStart + 3] == 'E') {
                for (int i = 0; i < palette.length; i++) {
                    // Example: 0x02FF8000 sets entry 2, data bytes 6 to 8, to FF 80 00.
                    int index = (palette[i] >>> 24) & 0xFF;
                    int offset = index * 3;
                    // An entry needs 3 bytes, so index n fits only when 3n + 3 is within the chunk
                    // length.
                    if (offset + 3 > length) {
                        continue;
                    }
                    png[dataStart + offset] = (byte) (palette[i] >> 16);
                    png[dataStart + offset + 1] = (byte) (palette[i] >> 8);
                    png[dataStart + offset + 2] = (byte) palette[i];
                }
                // The CRC covers the type and the data but not the length, hence length + 4 bytes
                // from typeStart.
                int crc = crc32(png, typeStart, length + 4);
                int crcPos = dataStart + length;
                png[crcPos] = (byte) (crc >>> 24);
                png[crcPos + 1] = (byte) (crc >>> 16);
                png[crcPos + 2] = (byte) (crc >>> 8);
                png[crcPos + 3] = (byte) crc;
                // Only the first PLTE chunk is rewritten.
                return;
            }
            if (png[typeStart] == 'I' && png[typeStart + 1] == 'E' && png[typeStart + 2] == 'N'
                    && png[typeStart + 3] == 'D') {
                // IEND ends the file, so no PLTE can follow it.
                return;
            }
            // Skips the 4-byte length, the 4-byte type, the data and the 4-byte CRC.
            pos = dataStart + length + 4;
        }
    }

    /** Reads a big-endian int from data at pos. */
    private static int readInt(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8)
                | (data[pos + 3] & 0xFF);
    }

    /** Computes the CRC-32 used by PNG over count bytes of data starting at start. */
    private static int crc32(byte[] data, int start, int count) {
        if (crcTable == null) {
            int[] table = new int[256];
            // Each entry is byte n run through 8 shift-and-xor steps of the reflected polynomial.
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                table[n] = c;
            }
            crcTable = table;
        }
        // CRC-32 starts from all ones and is inverted at the end.
        int c = 0xFFFFFFFF;
        for (int i = start; i < start + count; i++) {
            // data[i] is a signed byte; & 0xFF keeps the table index within 0 to 255.
            c = crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        }
        return c ^ 0xFFFFFFFF;
    }
}
