/*
 * Reads a single-byte BSON boolean into the row builder under its field name, or skips exactly
 * that one byte.
 */
package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

public class ic3BsonBooleanDecoder implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        array.skip(1);
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        final boolean value = array.getBoolean();
        rowBuilder.setValue(fieldName, value);
    }
}
