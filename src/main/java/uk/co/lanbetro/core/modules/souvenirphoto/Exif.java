/*
 * Walks the JPEG segment list from the start-of-image marker to the first APP1 segment that
 * carries an Exif header, then parses the TIFF block inside it for the IFD0 orientation entry.
 * Malformed input, from a bad marker to a truncated segment or an unknown orientation value,
 * returns -1 instead of throwing.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

/**
 * Reads the orientation tag from the Exif block of a JPEG.
 */
public class Exif {

    private static final int TAG_ORIENTATION = 0x0112;

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that the Exif orientation asks for, or
     * -1 when the JPEG has no readable orientation.
     */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            return -1;
        }

        int offset = 2;
        // Each segment is 0xFF, a marker byte and a two-byte big-endian length that counts its own
        // two bytes but not the marker, so the next segment starts 2 + length bytes further on.
        while (offset + 4 <= jpeg.length) {
            if ((jpeg[offset] & 0xff) != 0xff) {
                return -1;
            }
            int marker = jpeg[offset + 1] & 0xff;
            // Start of scan or end of image: no more metadata segments
            if (marker == 0xda || marker == 0xd9) {
                return -1;
            }
            int length = readInt(jpeg, offset + 2, 2, false);
            if (length < 2 || offset + 2 + length > jpeg.length) {
                return -1;
            }

            // length >= 8 keeps the six bytes "Exif\0\0" inside the segment. The TIFF block starts
            // after the marker, the length and that header, at offset + 10, and its size is length
            // minus the two length bytes and six header bytes: a segment length of 100 gives 92.
            if (marker == 0xe1 && length >= 8 && isExifHeader(jpeg, offset + 4)) {
                return readOrientation(jpeg, offset + 10, length - 8);
            }
            offset += 2 + length;
        }
        return -1;
    }

    private static boolean isExifHeader(byte[] data, int offset) {
        return data[offset] == 'E' && data[offset + 1] == 'x' && data[offset + 2] == 'i' && data[offset + 3] == 'f'
                && data[offset + 4] == 0 && data[offset + 5] == 0;
    }

    /**
     * Looks for the orientation entry in IFD0 of the TIFF block starting at tiff.
     */
    private static int readOrientation(byte[] data, int tiff, int length) {
        if (length < 8) {
            return -1;
        }
        boolean littleEndian;
        if (data[tiff] == 'I' && data[tiff + 1] == 'I') {
            littleEndian = true;
        } else if (data[tiff] == 'M' && data[tiff + 1] == 'M') {
            littleEndian = false;
        } else {
            return -1;
        }
        if (readInt(data, tiff + 2, 2, littleEndian) != 42) {
            return -1;
        }

        // The IFD0 offset is counted from the TIFF start and must lie past the eight-byte header;
        // a four-byte value with its top bit set reads as negative and fails the same test.
        int ifd = readInt(data, tiff + 4, 4, littleEndian);
        if (ifd < 8 || ifd + 2 > length) {
            return -1;
        }
        int count = readInt(data, tiff + ifd, 2, littleEndian);
        int entry = ifd + 2;
        // Entries are 12 bytes each: tag, type, count, then a value field whose first two bytes
        // hold the short orientation in the block's byte order.
        for (int i = 0; i < count && entry + 12 <= length; i++, entry += 12) {
            if (readInt(data, tiff + entry, 2, littleEndian) == TAG_ORIENTATION) {
                switch (readInt(data, tiff + entry + 8, 2, littleEndian)) {
                    case 1:
                        return 0;
                    case 3:
                        return 180;
                    case 6:
                        return 90;
                    case 8:
                        return 270;
                    default:
                        return -1;
                }
            }
        }
        return -1;
    }

    private static int readInt(byte[] data, int offset, int size, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            // Little-endian reads the bytes from the end backwards: bytes 12 01 give 0x0112, just
            // as bytes 01 12 do big-endian.
            int b = data[offset + (littleEndian ? size - 1 - i : i)] & 0xff;
            value = (value << 8) | b;
        }
        return value;
    }
}
