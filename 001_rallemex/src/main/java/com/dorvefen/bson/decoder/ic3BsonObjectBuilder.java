package com.dorvefen.bson.decoder;

/**
 * Receives decoded values; a null from getForChild makes decoders skip that field.
 */
public interface ic3BsonObjectBuilder {
    ic3BsonObjectBuilder getForChild(String fieldName);

    void setValue(String fieldName, Comparable value);
}
