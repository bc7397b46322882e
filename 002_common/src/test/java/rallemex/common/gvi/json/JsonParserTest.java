package rallemex.common.gvi.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class JsonParserTest {

    private static final String DOCUMENT = "{\"name\": \"caf\\u00e9 \\\"quoted\\\"\", \"count\": 42, \"ratio\": -1.5e2, "
            + "\"flags\": [true, false, null], \"specials\": [NaN, Infinity, -Infinity], "
            + "\"nested\": {\"empty\": [], \"deep\": {\"x\": 0}}}";

    @Test
    void parsesObjectsArraysNumbersSpecialsAndStrings() {
        final JsonObject object = new JsonParser().parseObject(DOCUMENT);

        assertEquals("café \"quoted\"", object.getStringValue("name"));
        assertEquals(42, object.getIntValue("count"));
        // -1.5e2 has an exponent, so it reads as a JsonDouble of -150.0; plain integers such as 42
        // and 0 read as JsonLong.
        assertEquals(-150.0, ((JsonDouble) object.getValue("ratio")).getValue());

        final JsonArray flags = (JsonArray) object.getValue("flags");
        assertEquals(new JsonBoolean(true), flags.getElement(0));
        assertEquals(new JsonBoolean(false), flags.getElement(1));
        // null always parses to the one shared JsonNull.INSTANCE, so identity holds and not only
        // equality.
        assertSame(JsonNull.INSTANCE, flags.getElement(2));

        final JsonArray specials = (JsonArray) object.getValue("specials");
        assertInstanceOf(JsonNaN.class, specials.getElement(0));
        assertInstanceOf(JsonPositiveInfinity.class, specials.getElement(1));
        assertInstanceOf(JsonNegativeInfinity.class, specials.getElement(2));

        final JsonObject nested = (JsonObject) object.getValue("nested");
        assertEquals(0, ((JsonArray) nested.getValue("empty")).getSize());
        assertEquals(0L, ((JsonLong) nested.getValue("deep").getValue("x")).getValue());
    }

    @Test
    void writtenValueReadsBackEqual() throws IOException {
        final JsonValue parsed = new JsonParser().parse(DOCUMENT);

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Writing and reading each get a map of their own, starting empty.
            parsed.write(new JsonOutputContext(out, new HashMap<>()));
        }
        final JsonValue read = JsonValue.read(new JsonInputContext(
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new HashMap<>()));

        assertEquals(parsed, read);
        assertEquals("café \"quoted\"", read.getStringValue("name"));
    }

    @Test
    void syntaxErrorsAreReported() {
        // In order: a doubled comma, content after a complete value, parseObject given an array,
        // and a string cut off at the end.
        assertThrows(JsonParserException.class, () -> new JsonParser().parse("{\"a\": 1,, }"));
        assertThrows(JsonParserException.class, () -> new JsonParser().parse("[1, 2] 3"));
        assertThrows(JsonParserException.class, () -> new JsonParser().parseObject("[1]"));
        assertThrows(JsonParserException.class, () -> new JsonParser().parse("[1, \""));
    }
}
