package com.dorvefen.bson;

import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.configuration.component.properties.OlapProcessingFactsMode;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.bson.BsonBinaryReader;
import org.bson.BsonBinaryWriter;
import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Decoding BSON documents straight into rows: only the fields of the row builder tree are read.
 */
class ic3BsonCodecTest {

	/**
	 * The "skip" field, a nested document with an array, and "zip" map to no column in
	 * decodesSelectedFields, so the codec must step over them.
	 */
	static final Document DOCUMENT = new Document("name", "Ann").append("age", 30).append("skip", new Document("x", Arrays.asList(1, 2)))
			.append("address", new Document("city", "Paris").append("zip", 75001L))
			.append("date", new Date(0)).append("scores", Arrays.asList(1.5, 2.5));

	static byte[] bytes(Document document) {
		final BasicOutputBuffer buffer = new BasicOutputBuffer();
		new DocumentCodec().encode(new BsonBinaryWriter(buffer), document, EncoderContext.builder().build());
		return buffer.toByteArray();
	}

	static <T> T decode(ic3BsonCodec codec, byte[] bytes) {
		@SuppressWarnings("unchecked")
		final T row = (T) codec.decode(new BsonBinaryReader(ByteBuffer.wrap(bytes)), DecoderContext.builder().build());
		return row;
	}

	/**
	 * Builds one child per dotted segment and sets the column on the last node. For example,
	 * "address.city" gives root, then "address", then "city".
	 */
	static OlapBuilderDataColumn column(ic3BsonRowBuilder root, OlapBuilderInputType type, String name, int index, boolean isArray) {
		final OlapBuilderDataColumn column = new OlapBuilderDataColumn(type, type.name(), name, isArray);
		column.setIndex(index);
		ic3BsonRowBuilder node = root;
		for (String segment : name.split("\\.")) {
			node = (ic3BsonRowBuilder) node.getOrCreateChild(segment);
		}
		node.setIndex(column);
		return column;
	}

	@Test
	void decodesSelectedFields() {
		final ic3BsonRowBuilder root = new ic3BsonRowBuilder(new Comparable[4]);
		final OlapBuilderDataColumn city = column(root, OlapBuilderInputType.STRING, "address.city", 0, false);
		final OlapBuilderDataColumn age = column(root, OlapBuilderInputType.INTEGER, "age", 1, false);
		final OlapBuilderDataColumn date = column(root, OlapBuilderInputType.DATETIME, "date", 2, false);
		final OlapBuilderDataColumn scores = column(root, OlapBuilderInputType.DOUBLE, "scores", 3, true);
		// Decoding must give the same values with the cache off and on.
		for (boolean cache : new boolean[]{false, true}) {
			final ic3BsonCodec codec = new ic3BsonCodec(root, cache, OlapProcessingFactsMode.FULL);
			final ic3BsonRow row = decode(codec, bytes(DOCUMENT));
			assertEquals("Paris", row.getJavaNativeDataValue(city));
			assertEquals(30, row.getJavaNativeDataValue(age));
			// new Date(0) comes back as the epoch, as a LocalDateTime in UTC.
			assertEquals(new LocalDateTime(0, DateTimeZone.UTC), row.getJavaNativeDataValue(date));
			assertEquals(Arrays.asList(1.5, 2.5), row.getJavaNativeDataValue(scores));
			// the next document starts from an empty row
			final ic3BsonRow next = decode(codec, bytes(new Document("age", 31)));
			assertEquals(31, next.getJavaNativeDataValue(age));
			assertNull(next.getJavaNativeDataValue(city));
		}
	}

	@Test
	void factsNotProcessedGiveEmptyRows() {
		final ic3BsonRowBuilder root = new ic3BsonRowBuilder(new Comparable[1]);
		final OlapBuilderDataColumn age = column(root, OlapBuilderInputType.INTEGER, "age", 0, false);
		// In NONE facts mode no field is read, so a mapped column still gives null.
		final ic3BsonRow row = decode(new ic3BsonCodec(root, false, OlapProcessingFactsMode.NONE), bytes(DOCUMENT));
		assertNull(row.getJavaNativeDataValue(age));
	}

	@Test
	void testBuilderKeepsEveryField() {
		// This builder has an empty value array. The row keeps the whole document as Base64 and
		// every leaf value under its last name segment, such as "city" and "zip".
		final ic3BsonRowBuilder4Test builder = new ic3BsonRowBuilder4Test(new Comparable[0]);
		final byte[] bytes = bytes(DOCUMENT);
		final ic3BsonRow4Test row = decode(new ic3BsonCodec(builder, false, OlapProcessingFactsMode.FULL), bytes);
		assertEquals(Base64.getEncoder().encodeToString(bytes), row.getBytes());
		assertEquals("Ann", row.getValues().get("name"));
		assertEquals("Paris", row.getValues().get("city"));
		assertEquals(75001L, row.getValues().get("zip"));
	}
}
