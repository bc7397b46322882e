package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

/**
 * Decoder of a BSON element, providing a default decode implementation.
 */
public interface ic3BsonDecoder {

    /**
     * Decode the field at [array] into [rowBuilder]; the value is skipped when the builder has no child for the field.
     *
     * @param array position array that already point at fieldName, the array should advance for the value length [skipped]
     */
    default void decode(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder) {
        // The name comes before the value, so it has to be read even when the value is then
        // skipped.
        final String fieldName = array.getFieldName();
        // The builder is replaced by the child for this field. Null means the field is not wanted.
        rowBuilder = rowBuilder.getForChild(fieldName);
        // Exactly one of decodeValue or skipValue runs. Either way the value bytes are consumed,
        // so the next element starts at the right place.
        if (rowBuilder != null) {
            decodeValue(array, rowBuilder, fieldName);
        } else {
            skipValue(array);
        }
    }

    /**
     * Skip value from [array], i.e. it will not skip the field name within it
     *
     * @param array [array] of bytes is at the value part, the array should advance for the value length [skipped]
     */
    void skipValue(ic3BsonBytesBuffer array);

    /**
     * Decode value from [array], i.e. it will not decode the field name within it, only the value
     *
     * @param array [array] of bytes is at the value part, the array should advance for the value length [skipped]
     */
    void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName);
}
