package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

import org.bson.types.Decimal128;

/**
 * A decimal128 (low 8 bytes then high 8 bytes) is handed over as a double, the type it maps to.
 */
public class ic3BsonDecimal128Decoder implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        array.skip(16);
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        // The low half comes first in the bytes, but fromIEEE754BIDEncoding takes the high half
        // first. Digits beyond a double's precision are lost.
        final long low = array.getLong();
        final long high = array.getLong();
        rowBuilder.setValue(fieldName, Decimal128.fromIEEE754BIDEncoding(high, low).doubleValue());
    }
}
