/*
 * Maps each BSON element type code to an enum constant that carries the decoder for that element.
 * Each constant holds one decoder instance, shared by every read of that type. A 256-slot table
 * indexed by code finds the constant straight from the raw type byte, and a code with no constant
 * raises an exception. DB_POINTER, JAVASCRIPT and SYMBOL use the same decoder class as STRING.
 */
package com.dorvefen.bson;

import com.dorvefen.bson.decoder.ic3BsonArrayDecoder;
import com.dorvefen.bson.decoder.ic3BsonBinary;
import com.dorvefen.bson.decoder.ic3BsonBooleanDecoder;
import com.dorvefen.bson.decoder.ic3BsonDateTimeDecoder;
import com.dorvefen.bson.decoder.ic3BsonDecimal128Decoder;
import com.dorvefen.bson.decoder.ic3BsonDecoder;
import com.dorvefen.bson.decoder.ic3BsonDocumentDecoder;
import com.dorvefen.bson.decoder.ic3BsonDoubleDecoder;
import com.dorvefen.bson.decoder.ic3BsonEmptyDecoder;
import com.dorvefen.bson.decoder.ic3BsonEndDocumentDecoder;
import com.dorvefen.bson.decoder.ic3BsonIntDecoder;
import com.dorvefen.bson.decoder.ic3BsonJavascriptWithScopeDecoder;
import com.dorvefen.bson.decoder.ic3BsonLongDecoder;
import com.dorvefen.bson.decoder.ic3BsonNullDecoder;
import com.dorvefen.bson.decoder.ic3BsonObjectIdDecoder;
import com.dorvefen.bson.decoder.ic3BsonRegularExpressionDecoder;
import com.dorvefen.bson.decoder.ic3BsonStringDecoder;
import com.dorvefen.bson.decoder.ic3BsonTimeStampDecoder;

import org.jetbrains.annotations.NotNull;

public enum ic3BsonType {
    END_OF_DOCUMENT(0x0, new ic3BsonEndDocumentDecoder()),
    DOUBLE(0x1, new ic3BsonDoubleDecoder()),
    STRING(0x2, new ic3BsonStringDecoder()),
    DOCUMENT(0x3, new ic3BsonDocumentDecoder()),
    ARRAY(0x4, new ic3BsonArrayDecoder()),
    BINARY(0x5, new ic3BsonBinary()),
    UNDEFINED(0x6, new ic3BsonEmptyDecoder()),
    OBJECT_ID(0x7, new ic3BsonObjectIdDecoder()),
    BOOLEAN(0x8, new ic3BsonBooleanDecoder()),
    DATE_TIME(0x9, new ic3BsonDateTimeDecoder()),
    NULL(0xA, new ic3BsonNullDecoder()),
    REGULAR_EXPRESSION(0xB, new ic3BsonRegularExpressionDecoder()),
    DB_POINTER(0xC, new ic3BsonStringDecoder()),
    JAVASCRIPT(0xD, new ic3BsonStringDecoder()),
    SYMBOL(0xE, new ic3BsonStringDecoder()),
    JAVASCRIPT_WITH_SCOPE(0xF, new ic3BsonJavascriptWithScopeDecoder()),
    INT32(0x10, new ic3BsonIntDecoder()),
    TIMESTAMP(0x11, new ic3BsonTimeStampDecoder()),
    INT64(0x12, new ic3BsonLongDecoder()),
    DECIMAL128(0x13, new ic3BsonDecimal128Decoder()),
    MIN_KEY(0xff, new ic3BsonEmptyDecoder()),
    MAX_KEY(0x7f, new ic3BsonEmptyDecoder());

    /**
     * MIN_KEY has the highest code, 0xff, so the table has 256 slots and every masked byte is a
     * valid index.
     */
    private static final ic3BsonType[] LOOKUP_TABLE = new ic3BsonType[MIN_KEY.getValue() + 1];

    private final int value;
    private final ic3BsonDecoder decoder;

    static {
        for (ic3BsonType cur : values()) {
            LOOKUP_TABLE[cur.getValue()] = cur;
        }
    }

    ic3BsonType(final int value, ic3BsonDecoder decoder) {
        this.value = value;
        this.decoder = decoder;

        if (decoder == null) {
            throw new RuntimeException("No decoder for " + Integer.toHexString(value));
        }
    }

    @NotNull
    public static ic3BsonType findExistingType(int value) {
        // The mask undoes sign extension of a byte: (byte) 0xff arrives as -1, and -1 & 0xff is
        // 255, which finds MIN_KEY.
        final ic3BsonType type = LOOKUP_TABLE[value & 0xff];
        if (type == null) {
            throw new RuntimeException("Type not found " + Integer.toHexString(value));
        }

        return type;
    }

    int getValue() {
        return value;
    }

    public boolean isContainer() {
        // Only these two types hold nested elements.
        return this == DOCUMENT || this == ARRAY;
    }

    public ic3BsonDecoder getDecoder() {
        return decoder;
    }
}
