/**
 * Reads the game's data files: big-endian bytes, shorts and ints, unsigned bytes and
 * compact ints (7 bits a byte, low bits first, the top bit set on all but the last byte).
 */
public final class DataReader {

    public byte[] data;
    public int position;

    public DataReader(byte[] data) {
        this.data = data;
    }

    public byte readByte() {
        return data[position++];
    }

    public int readUnsigned() {
        return data[position++] & 0xff;
    }

    public short readShort() {
        return (short) ((readByte() << 8) | readUnsigned());
    }

    public int readInt() {
        return (readShort() << 16) | (readShort() & 0xffff);
    }

    public int readCompactInt() {
        int value = 0;
        int shift = 0;
        int b;
        do {
            b = readUnsigned();
            value |= (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Skips one byte. */
    public void skip() {
        position++;
    }
}
