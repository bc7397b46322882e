package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;
import com.dorvefen.bson.ic3BsonType;

/**
 * An array is a document keyed "0", "1", ...; the index names are skipped and every element is
 * decoded as a value of the array field itself, so the builder gets one setValue per element and
 * the fields of document elements are looked up under the array field (nested arrays flatten).
 */
public class ic3BsonArrayDecoder implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        // The length counts its own four bytes, so an empty array (5 bytes: length plus
        // terminator) leaves 1 byte to skip.
        final int size = array.getInt();
        array.skip(size - 4);
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        // The length is not needed here, because the loop stops at the end-of-document marker.
        array.skip(4);
        ic3BsonType type;
        while ((type = array.getType()) != ic3BsonType.END_OF_DOCUMENT) {
            array.skipFieldName();
            type.getDecoder().decodeValue(array, rowBuilder, fieldName);
        }
    }
}
