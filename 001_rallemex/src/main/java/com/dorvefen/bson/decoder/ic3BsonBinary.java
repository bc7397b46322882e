/*
 * Reads a BSON binary value's 4-byte length and skips it without storing anything; the extra
 * skipped byte is the BSON subtype byte.
 */
package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

public class ic3BsonBinary implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        final int size = array.getInt();
        array.skip(size + 1);
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        skipValue(array);
    }
}
