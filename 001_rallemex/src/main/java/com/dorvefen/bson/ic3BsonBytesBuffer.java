/*
 * Reads BSON values one after another out of a byte array. Each getter starts at the public cursor
 * pos and moves it past what it read, so callers must read in document order: type byte, then
 * name, then value. Integers are read little-endian. Zero-terminated names can be shared through a
 * map that the caller supplies.
 */
package com.dorvefen.bson;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.bson.types.ObjectId;

public class ic3BsonBytesBuffer {

    public final byte[] bytes;
    public int pos;

    private final Map<ic3BsonStringBuilder, String> cacheCString;
    private final boolean cacheStringValues;

    public ic3BsonBytesBuffer(Map<ic3BsonStringBuilder, String> cacheCString, byte[] bytes, boolean cacheStringValues) {
        this.cacheCString = cacheCString;
        this.bytes = bytes;
        this.pos = 0;
        this.cacheStringValues = cacheStringValues;
    }

    /**
     * The first argument is the lowest byte, so 0x01,0x00,0x00,0x00 gives 1. Only the top byte
     * skips the 0xff mask, because its sign bits are shifted out of the int anyway.
     */
    private static int makeInt(byte b3, byte b2, byte b1, byte b0) {
        return ((int) b3 & 0xff) | ((((int) b2) & 0xff) << 8) | ((((int) b1) & 0xff) << 16) | ((((int) b0)) << 24);
    }

    /**
     * Uses the same little-endian order as makeInt over eight bytes: b0 is the lowest byte and b7
     * the highest.
     */
    private static long makeLong(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
        return ((long) b7 << 56) |
                ((((long) b6) & 0xff) << 48) |
                ((((long) b5) & 0xff) << 40) |
                ((((long) b4) & 0xff) << 32) |
                ((((long) b3) & 0xff) << 24) |
                ((((long) b2) & 0xff) << 16) |
                ((((long) b1) & 0xff) << 8) |
                (((long) b0) & 0xff);
    }

    public ic3BsonType getType() {
        return ic3BsonType.findExistingType(bytes[pos++]);
    }

    public String getFieldName() {
        ic3BsonStringBuilder.StringAndLength ret = ic3BsonStringBuilder.getOrCreateString(cacheCString, bytes, pos);
        // The extra byte steps over the zero that ends the name.
        pos += ret.bytesLength + 1;
        return ret.str;
    }

    /**
     * Reads a zero-terminated string (e.g. a regular expression's pattern or options, which may be
     * empty) and advances pos past its terminating zero.
     */
    public String getCName() {
        // Starts one before pos because the loop pre-increments. A zero at pos gives length 0, and
        // pos then moves just past it.
        int pos = this.pos - 1;

        while (bytes[++pos] != 0) {
            //Read until end of the string
        }

        final String name = createCString(this.pos, pos - this.pos);
        this.pos = pos + 1;
        return name;
    }

    public String getString() {
        // A BSON string's int32 length counts its trailing zero, so "ab" is stored with length 3.
        // Two bytes are decoded and pos moves three.
        int size = getInt();

        final String name = createCString(pos, size - 1);

        pos += size;

        return name;
    }

    private String createCString(int initialPos, int fSize) {
        // The cached path scans to the zero byte itself and does not use fSize.
        if (cacheStringValues) {
            return ic3BsonStringBuilder.getOrCreateString(cacheCString, bytes, initialPos).str;
        }

        final byte[] nbytes = new byte[fSize];

        System.arraycopy(bytes, initialPos, nbytes, 0, fSize);

        final String fieldName = new String(nbytes, StandardCharsets.UTF_8);

        return fieldName;
    }

    public int getInt() {
        // Java evaluates arguments left to right, so the bytes reach makeInt in stream order.
        return makeInt(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
    }

    public long getLong() {
        return makeLong(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
    }

    public double getDouble() {
        return Double.longBitsToDouble(getLong());
    }

    public boolean getBoolean() {
        return bytes[pos++] != 0;
    }

    public void skip(int byteNumber) {
        pos += byteNumber;
    }

    public void skipFieldName() {
        while (bytes[pos++] != 0) {
        }
    }

    public ObjectId getObjectId() {
        // pos moves past the 12 bytes before the ObjectId is built from the wrapped view.
        final ByteBuffer buffer = ByteBuffer.wrap(bytes, pos, 12);

        pos += 12;

        return new ObjectId(buffer);
    }

    public byte[] slice() {
        // Copies from the cursor to the end of the array without moving pos.
        return Arrays.copyOfRange(bytes, pos, bytes.length);
    }
}
