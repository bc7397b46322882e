package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

/**
 * A BSON timestamp (increment then seconds) is handed over as its raw 64-bit value.
 */
public class ic3BsonTimeStampDecoder implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        // The increment and the seconds are two int32 halves, 8 bytes together.
        array.skip(8);
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        // The value is not split into its halves.
        final long value = array.getLong();
        rowBuilder.setValue(fieldName, value);
    }
}
