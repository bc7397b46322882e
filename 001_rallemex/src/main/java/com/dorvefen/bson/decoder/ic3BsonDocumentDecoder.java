package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;
import com.dorvefen.bson.ic3BsonType;

/**
 * An embedded document: each element is decoded against the document's builder, which picks the
 * fields it wants.
 */
public class ic3BsonDocumentDecoder implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        // The int32 length counts itself, hence minus 4.
        final int size = array.getInt();
        array.skip(size - 4);
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        // The length is skipped, not used, because elements are read until the end-of-document
        // marker.
        array.skip(4);
        ic3BsonType type;
        while ((type = array.getType()) != ic3BsonType.END_OF_DOCUMENT) {
            // This calls decode rather than decodeValue, and the element's name is not skipped
            // here as it is in the array decoder.
            type.getDecoder().decode(array, rowBuilder);
        }
    }
}
