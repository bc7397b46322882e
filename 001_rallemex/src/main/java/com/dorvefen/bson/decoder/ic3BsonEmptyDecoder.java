/*
 * Handles a value with no payload: skipping and decoding both consume no bytes and set nothing.
 */
package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

public class ic3BsonEmptyDecoder implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
    }
}
