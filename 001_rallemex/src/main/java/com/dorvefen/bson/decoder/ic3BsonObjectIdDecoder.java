/*
 * Decodes a 12-byte BSON ObjectId and stores its hex string rather than the ObjectId itself;
 * skipping advances the same 12 bytes.
 */
package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

import org.bson.types.ObjectId;

public class ic3BsonObjectIdDecoder implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        array.skip(12);
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        final ObjectId value = array.getObjectId();
        rowBuilder.setValue(fieldName, value.toHexString());
    }
}
