package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

public class ic3BsonLongDecoder implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        // An int64 value is always 8 bytes.
        array.skip(8);
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        // This read and skipValue must consume the same 8 bytes, or every later field is misread.
        final long value = array.getLong();
        rowBuilder.setValue(fieldName, value);
    }
}
