/*
 * Never stores a value: it skips a JavaScript-with-scope value by passing its 4-byte total length,
 * then the code string and the scope document through their own decoders.
 */
package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;
import com.dorvefen.bson.ic3BsonType;

public class ic3BsonJavascriptWithScopeDecoder implements ic3BsonDecoder {

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        array.skip(4);
        ic3BsonType.STRING.getDecoder().skipValue(array);
        ic3BsonType.DOCUMENT.getDecoder().skipValue(array);
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        skipValue(array);
    }
}
