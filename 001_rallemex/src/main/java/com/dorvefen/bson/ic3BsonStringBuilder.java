/*
 * Turns zero-terminated byte runs inside a buffer into Strings, reusing one String for each
 * distinct byte content through a shared map. Lookup keys are instances of this class that point
 * into the buffer by start and size and carry a precomputed hash. Bytes are decoded as UTF-8 only
 * when the map holds no equal key.
 */
package com.dorvefen.bson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bson.ByteBuf;
import org.jetbrains.annotations.Nullable;

class ic3BsonStringBuilder {

    @Nullable
    private final byte[] bytes;

    private final int size;
    private final int hash;
    private int start;

    private ic3BsonStringBuilder(byte[] bytes, int start, int size, int hash) {
        this.start = start;
        this.bytes = bytes;
        this.size = size;
        this.hash = hash;
    }

    static StringAndLength getOrCreateString(Map<ic3BsonStringBuilder, String> cache, byte[] buffer, int start) {
        int hash = 1;
        int pos = start;
        byte current;
        // Hashes each byte before the terminator as 31*h+b, starting from 1. pos ends one past the
        // zero, so for "ab" at start 0, pos is 3 and size is 2.
        while ((current = buffer[pos++]) != 0) {
            hash = 31 * hash + current;
        }
        final int size = pos - start - 1;

        // Single-byte names skip the map and become one-character strings;
        // negative bytes are not valid single-byte UTF-8 and map to the decoder's replacement.
        if (size == 1) {
            byte asciiByte = buffer[start];
            if (asciiByte < 0) {
                return new StringAndLength(StandardCharsets.UTF_8.newDecoder().replacement(), 1);
            }

            return new StringAndLength(String.valueOf((char) asciiByte), 1);
        }

        // The key holds a reference to the buffer array, so a key stored in the map keeps that
        // array reachable while its entry lives.
        final ic3BsonStringBuilder cStr = new ic3BsonStringBuilder(buffer, start, size, hash);

        final String str = cache.computeIfAbsent(cStr, t -> new String(buffer, start, size, StandardCharsets.UTF_8));

        return new StringAndLength(str, size);
    }

    static final class StringAndLength {
        final String str;
        final int bytesLength;

        StringAndLength(String str, int bytesLength) {
            this.bytesLength = bytesLength;
            this.str = str;
        }
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final ic3BsonStringBuilder other = (ic3BsonStringBuilder) obj;
        // Comparing sizes first keeps the byte loop inside both ranges. Equal bytes give equal
        // hashes, which matches hashCode.
        if (this.size != other.size) {
            return false;
        }
        if (this.bytes == null || other.bytes == null) {
            throw new RuntimeException("internal error");
        } else {
            for (int i = 0; i < size; i++) {
                if (this.bytes[start + i] != other.bytes[other.start + i]) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean equals(ByteBuf buffer, byte[] bytes) {
        final int mark = buffer.position() - bytes.length;
        try {
            buffer.position(mark);
            for (int i = 0; i < bytes.length; i++) {
                if (buffer.get() != bytes[i]) {
                    return false;
                }
            }

            return true;
        } finally {
            buffer.position(mark + bytes.length);
        }
    }
}
