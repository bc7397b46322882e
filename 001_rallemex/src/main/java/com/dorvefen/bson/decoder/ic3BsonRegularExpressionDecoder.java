/*
 * Reads a regular expression as two consecutive C-strings and stores them joined by a colon, so
 * pattern ab with options i becomes ab:i.
 */
package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

public class ic3BsonRegularExpressionDecoder implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        array.skipFieldName();
        array.skipFieldName();
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        final String expression = array.getCName() + ':' + array.getCName();
        rowBuilder.setValue(fieldName, expression);
    }
}
