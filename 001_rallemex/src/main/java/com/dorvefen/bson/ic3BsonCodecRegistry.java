/*
 * Returns a new custom codec, built from the shared row builder and the caching and facts-mode
 * settings, whenever exactly ic3BsonRow is requested. Every other class is handed to the wrapped
 * registry.
 */
package com.dorvefen.bson;

import rallemex.dorvefen.configuration.component.properties.OlapProcessingFactsMode;

import org.bson.codecs.Codec;
import org.bson.codecs.configuration.CodecRegistry;

public class ic3BsonCodecRegistry implements CodecRegistry {

    private final CodecRegistry other;
    private final ic3BsonRowBuilder rowBuilder;
    private final boolean cacheStringValues;
    private final OlapProcessingFactsMode mode;

    public ic3BsonCodecRegistry(CodecRegistry other, ic3BsonRowBuilder rowBuilder, boolean cacheStringValues, OlapProcessingFactsMode mode) {
        this.other = other;
        this.rowBuilder = rowBuilder;
        this.cacheStringValues = cacheStringValues;
        this.mode = mode;
    }

    @Override
    public <T> Codec<T> get(Class<T> clazz) {
        if (clazz == ic3BsonRow.class) {
            // The identity comparison sends subclasses of ic3BsonRow to the wrapped registry.
            return (Codec<T>) new ic3BsonCodec(rowBuilder, cacheStringValues, mode);
        }

        return other.get(clazz);
    }
}
