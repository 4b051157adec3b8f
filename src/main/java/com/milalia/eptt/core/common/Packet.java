/*
 * Builds and parses a byte buffer for wire messages: pack methods append at len, unpack methods
 * read from loc, and reset() rewinds loc so the same content can be read back. Multi-byte integers
 * are big-endian, and strings are encoded and decoded through Helpers, either its default way or
 * with a named charset. Appends are bounded by 1500 bytes and reads by len, and both throw
 * IndexOutOfBoundsException when a value would not fit. use and unUse keep a synchronized
 * reference count for the packet's holders, and unUse rejects a release when the count is already
 * zero.
 */
package com.milalia.eptt.core.common;

import java.util.Arrays;

public class Packet {
    /**
     * Backing buffer, 1500 bytes by default or sz bytes from the second constructor; only the
     * first len bytes hold packed content.
     */
    public byte[] data;
    /**
     * Write cursor and content length: each pack call appends at len and advances it, and every
     * unpack bound check is against it.
     */
    public int len = 0;
    /**
     * Used here only in the message of the exception unUse throws.
     */
    public int pktNum = 0;
    public boolean signed = false;

    /**
     * Read cursor, advanced by the unpack methods and rewound by reset; it moves independently of
     * len.
     */
    public int loc = 0;

    /**
     * Reference count, changed only under the object's lock by use and unUse.
     */
    private int useCount = 0;

    public Packet() {
        data = new byte[1500];
    }

    public Packet(int sz) {
        data = new byte[sz];
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof  Packet)) {
            return false;
        }

        Packet rhs = (Packet)o;

        if (this.len != rhs.len) {
            return false;
        }

        if (this.signed != rhs.signed) {
            return false;
        }

        // Arrays.equals compares the whole backing arrays, bytes past len included, and arrays of
        // different sizes never match; loc, pktNum and useCount play no part.
        return Arrays.equals(this.data, rhs.data);
    }

    public int getUseCount() {
        return useCount;
    }

    public void pack16(int v) throws java.lang.IndexOutOfBoundsException {
        // The check comes before any write, so on overflow nothing is appended and len is
        // unchanged.
        if ((len + 2) > 1500) {
            throw new IndexOutOfBoundsException();
        }
        // byte 0 is MSB
        data[len++] = (byte) ((v >> 8) & 0xFF);
        // Only the low 16 bits survive: pack16(0x12345) writes 23 45.
        data[len++] = (byte) (v & 0xFF);
    }

    /**
     * Writes v as four big-endian bytes, so 258 becomes 00 00 01 02; negative values keep their
     * two's-complement bits.
     */
    public void pack32(int v) throws IndexOutOfBoundsException {
        if ((len + 4) > 1500) {
            throw new IndexOutOfBoundsException();
        }

        // byte 0 MSB
        data[len++] = (byte) ((v >> 24) & 0xFF);
        data[len++] = (byte) ((v >> 16) & 0xFF);
        data[len++] = (byte) ((v >> 8) & 0xFF);
        data[len++] = (byte) (v & 0xFF);
    }

    public void pack8(int v) throws IndexOutOfBoundsException {
        if ((len + 1) > 1500) {
            throw new IndexOutOfBoundsException();
        }

        // Keeps the low byte only, so pack8(-1) and pack8(255) both write FF.
        data[len++] = (byte) (v & 0xFF);
    }

    public void packData(byte[] b, int first, int bytes) throws IndexOutOfBoundsException {
        if ((len + bytes) > 1500) {
            throw new IndexOutOfBoundsException();
        }

        // Copies b[first] through b[first + bytes - 1] in order; bytes of 0 appends nothing.
        for (int i = 0; i < bytes; i++) {
            data[len++] = b[first + i];
        }
    }

    /**
     * Always writes exactly defLen bytes: the bytes are cut off at defLen or padded with zeros.
     * For example, "ab" with defLen 4 writes 61 62 00 00.
     */
    public void packFixedString(String s, int defLen) throws IndexOutOfBoundsException {
        int i;
        byte[] b = Helpers.stringToByteArray(s);

        int sLen = b.length;

        // The bound uses defLen rather than the encoded length, because exactly defLen bytes are
        // written whatever the string holds.
        if (len + defLen> 1500) {
            throw new IndexOutOfBoundsException();
        }

        // Over-long strings are truncated to defLen bytes rather than rejected, and then no zero
        // byte follows them.
        if (sLen > defLen) {
            sLen = defLen;
        }

        for (i = 0; i < sLen; i++) {
            data[len++] = b[i];
        }

        for (; i < defLen; i++) {
            data[len++] = 0;
        }
    }

    /* Pack a variable length string */
    public void packString(String s) throws IndexOutOfBoundsException {
        int i;
        byte[] b = Helpers.stringToByteArray(s);

        int sLen = b.length;

        // No terminating zero is written, so text read back with unpackString needs a zero byte
        // packed after it, for example with pack8(0).
        if ((len + sLen) > 1500) {
            throw new IndexOutOfBoundsException();
        }
        for (i = 0; i < sLen; i++) {
            data[len++] = b[i];
        }
    }

    public boolean reset() {
        // Rewinds only the read cursor; len and the contents stay, so the same data can be parsed
        // again. Always returns true.
        loc = 0;
        return true;
    }

    public boolean room() {
        // True while unread bytes remain between loc and len.
        return loc < len;
    }

    public synchronized void unUse() throws RuntimeException {
        // A release with the count already at zero throws instead of letting useCount go negative.
        if (useCount <= 0) {
            throw new RuntimeException("Double Free Packet: " + pktNum);
        }
        useCount--;
    }

    /**
     * Returns 0 to 65535 because each byte is masked with 0xFF before shifting; bytes 12 34 give
     * 0x1234.
     */
    public int unpack16() throws IndexOutOfBoundsException {
        int v;

        if ((loc + 2) > len) {
            throw new IndexOutOfBoundsException();
        }

        // byte 0 MSB
        v = (data[loc++] & 0xFF) << 8;
        v += (data[loc++] & 0xFF);

        return v;
    }

    /**
     * Builds the value a byte at a time, shifting left by 8 before each add; bytes 80 00 00 01
     * give a negative int because bit 31 ends up set.
     */
    public int unpack32() throws IndexOutOfBoundsException {
        int v;

        if ((loc + 4) > len) {
            throw new IndexOutOfBoundsException();
        }

        // byte 0 MSB
        v = (data[loc++] & 0xFF) << 8;
        v += (data[loc++] & 0xFF);
        v = v << 8;
        v += (data[loc++] & 0xFF);
        v = v << 8;
        v += (data[loc++] & 0xFF);

        return v;
    }

    public int unpack8() throws IndexOutOfBoundsException {
        int v;

        if ((loc + 1) > len) {
            throw new IndexOutOfBoundsException();
        }

        // Masking with 0xFF turns a stored -1 back into 255.
        v = (data[loc++] & 0xFF);

        return v;
    }

    public byte[] unpackData(int length) throws IndexOutOfBoundsException {
        int dIndex;
        // Returns a new array filled from loc; a length of 0 gives an empty array and leaves loc
        // where it was.
        if ((loc + length) > len) {
            throw new IndexOutOfBoundsException();
        }

        byte[] b = new byte[length];

        for (dIndex = 0; dIndex < length; dIndex++) {
            b[dIndex] = data[loc++];
        }

        return b;
    }

    public String unpackFixedString(int defLen) throws IndexOutOfBoundsException {
        int i;
        String str;

        // The whole field must lie within len even when its text ends early.
        if ((loc + defLen) > len) {
            throw new IndexOutOfBoundsException();
        }

        // i is checked against the limit before data[i] is read, so the scan stays within the
        // field.
        for (i = loc; (i < (loc + defLen)) && (data[i] != 0) ; i++) {
        }

        // don't include the terminating zero if there is one, if it ends
        // exactly at max then ignore
        str = Helpers.byteArrayToString(data, loc, i - loc);

        // Skips the whole field, terminator and padding included: reading 61 62 00 00 with defLen
        // 4 returns "ab" and moves loc by 4.
        loc += defLen;

        return str;
    }

    /* Unpack a null terminated string */
    public String unpackString() throws IndexOutOfBoundsException {
        int i;
        String str;

        for (i = loc; (data[i] != 0) && (i < len) ; i++) {
        }

        // Reaching len without finding a zero byte throws, and loc is left unchanged.
        if (i >= len) {
            throw new IndexOutOfBoundsException();
        }

        // don't include the terminating zero
        str = Helpers.byteArrayToString(data, loc, i - loc);

        // Moves past the zero, so the next read starts after the terminator.
        loc = i + 1;

        return str;
    }

    /**
     * Holders pair each use with one unUse; reset does not touch the count.
     */
    public synchronized void use() {
        useCount++;
    }

    /* Pack a variable length string */
    public void packString(String s, String charSet) throws IndexOutOfBoundsException {
        int i;
        // Same as packString(String) except the bytes come from the named charset, so the 1500
        // check counts bytes in that encoding.
        byte[] b = Helpers.stringToByteArray(s, charSet);

        int sLen = b.length;
        if ((len + sLen) > 1500) {
            throw new IndexOutOfBoundsException();
        }
        for (i = 0; i < sLen; i++) {
            data[len++] = b[i];
        }
    }

    /**
     * Charset form of unpackFixedString: same bounds and cursor movement, decoding the bytes
     * before the first zero with charSet.
     */
    public String unpackFixedString(int defLen, String charSet) throws IndexOutOfBoundsException {
        int i;
        String str;

        if ((loc + defLen) > len) {
            throw new IndexOutOfBoundsException();
        }

        for (i = loc; (i < (loc + defLen)) && (data[i] != 0) ; i++) {
        }

        // don't include the terminating zero if there is one, if it ends
        // exactly at max then ignore
        str = Helpers.byteArrayToString(data, loc, i - loc, charSet);

        loc += defLen;

        return str;
    }

    /**
     * Charset form of packFixedString; truncation and zero padding count encoded bytes, not
     * characters.
     */
    public void packFixedString(String s, int defLen, String charSet) throws IndexOutOfBoundsException {
        int i;
        byte[] b = Helpers.stringToByteArray(s, charSet);

        int sLen = b.length;
        if (len + defLen > 1500) {
            throw new IndexOutOfBoundsException();
        }

        if (sLen > defLen) {
            sLen = defLen;
        }

        for (i = 0; i < sLen; i++) {
            data[len++] = b[i];
        }

        for (; i < defLen; i++) {
            data[len++] = 0;
        }
    }

    /* Unpack a null terminated string */
    public String unpackString(String charSet) throws IndexOutOfBoundsException {
        int i;
        String str;

        // Same scan and cursor rules as unpackString(), decoding with charSet.
        for (i = loc; (data[i] != 0) && (i < len) ; i++) {
        }

        if (i >= len) {
            throw new IndexOutOfBoundsException();
        }

        // don't include the terminating zero
        str = Helpers.byteArrayToString(data, loc, i - loc, charSet);

        loc = i + 1;

        return str;
    }
}
