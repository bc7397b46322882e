/*
 * Reads a 4-byte BSON int32 into the row builder under its field name, or skips exactly those 4
 * bytes.
 */
package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

public class ic3BsonIntDecoder implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        array.skip(4);
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        final int value = array.getInt();
        rowBuilder.setValue(fieldName, value);
    }
}
