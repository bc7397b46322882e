package com.dorvefen.bson;

import rallemex.dorvefen.configuration.component.properties.OlapProcessingFactsMode;

import java.util.HashMap;
import java.util.Map;

import org.bson.AbstractBsonReader;
import org.bson.BsonBinaryReader;
import org.bson.BsonBinaryWriter;
import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.bson.io.BsonInput;
import org.bson.io.BsonInputMark;

/**
 * Decodes a document straight from its raw bytes into an ic3BsonRow, reading only the fields the
 * row builder wants. Decode only: rows are never written back.
 */
public class ic3BsonCodec implements Codec<ic3BsonRow> {

    private final ic3BsonRowBuilder rowBuilder;
    private final boolean cacheStringValues;
    private final OlapProcessingFactsMode mode;

    /**
     * Field names (and string values when cacheStringValues) shared by all documents read by this
     * codec.
     */
    private final Map<ic3BsonStringBuilder, String> cacheCString = new HashMap<>();

    /**
     * The row builder and the string cache are reused for every document, so one codec must not
     * decode on two threads at once.
     */
    public ic3BsonCodec(ic3BsonRowBuilder rowBuilder, boolean cacheStringValues, OlapProcessingFactsMode mode) {
        this.rowBuilder = rowBuilder;
        this.cacheStringValues = cacheStringValues;
        this.mode = mode;
    }

    @Override
    public ic3BsonRow decode(BsonReader reader, DecoderContext decoderContext) {
        final byte[] bytes = readDocument(reader);

        // The builder is cleared before every document, so values of the previous document never
        // reach this row.
        rowBuilder.clear();
        // With facts not processed the document is read but not decoded: the row is all null.
        if (mode != OlapProcessingFactsMode.NONE) {
            final ic3BsonBytesBuffer buffer = new ic3BsonBytesBuffer(cacheCString, bytes, cacheStringValues);
            // The root is decoded as a document value with no field name, and the root builder
            // picks its top-level fields.
            ic3BsonType.DOCUMENT.getDecoder().decodeValue(buffer, rowBuilder, null);
        }

        if (rowBuilder instanceof ic3BsonRowBuilder4Test) {
            return new ic3BsonRow4Test(bytes, (ic3BsonRowBuilder4Test) rowBuilder);
        }
        // The array is copied because the builder's array is overwritten by the next document.
        return new ic3BsonRow(rowBuilder.copyValues());
    }

    /**
     * The document's bytes, its int32 length first. A binary reader positioned on a document value
     * (cursor batches) gives them as they are; otherwise the document is piped into a new buffer.
     */
    private static byte[] readDocument(BsonReader reader) {
        if (reader instanceof BsonBinaryReader && ((BsonBinaryReader) reader).getState() == AbstractBsonReader.State.VALUE) {
            final BsonInput input = ((BsonBinaryReader) reader).getBsonInput();
            // The mark is set at the document start so that the length can be read and then the
            // whole document, length included.
            final BsonInputMark mark = input.getMark(Integer.MAX_VALUE);
            // For example, a length of 22 gives a 22-byte array holding the full document.
            final byte[] bytes = new byte[input.readInt32()];
            // This rewinds so the copied bytes start with the length, as the decoders expect.
            mark.reset();
            input.readBytes(bytes);
            // Back to the value start so the reader itself steps over the document and keeps its
            // state in line.
            mark.reset();
            reader.skipValue();
            return bytes;
        }

        final BasicOutputBuffer buffer = new BasicOutputBuffer();
        // For any other reader, the current document is written out again to get its bytes.
        new BsonBinaryWriter(buffer).pipe(reader);
        return buffer.toByteArray();
    }

    @Override
    public void encode(BsonWriter writer, ic3BsonRow value, EncoderContext encoderContext) {
        throw new UnsupportedOperationException("ic3BsonRow is read only");
    }

    @Override
    public Class<ic3BsonRow> getEncoderClass() {
        return ic3BsonRow.class;
    }
}
