/*
 * Overrides decode as well as both value methods with empty bodies, so not even a field name is
 * read at a document end.
 */
package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

public class ic3BsonEndDocumentDecoder implements ic3BsonDecoder {

    @Override
    public void decode(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder) {

    }

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {

    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {

    }
}
