package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

public class ic3BsonDoubleDecoder implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        // A double is always 8 bytes.
        array.skip(8);
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        // This reads 8 bytes, as many as skipValue steps over, and the two must stay equal.
        final double value = array.getDouble();
        rowBuilder.setValue(fieldName, value);
    }
}
