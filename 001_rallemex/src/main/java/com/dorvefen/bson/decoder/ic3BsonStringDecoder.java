/*
 * Stores a length-prefixed BSON string under its field name; skipping reads the 4-byte length,
 * which in BSON already counts the trailing zero, and jumps that far.
 */
package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

public class ic3BsonStringDecoder implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        final int size = array.getInt();
        array.skip(size);
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        final String value = array.getString();
        rowBuilder.setValue(fieldName, value);
    }
}
