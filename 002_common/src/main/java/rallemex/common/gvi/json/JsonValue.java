/*
 * Base of the JSON value types and entry point for reading them from a binary stream: read takes
 * one tag byte and hands the rest of the stream to the matching subclass's read. Subclasses supply
 * the type name, the Java value and write. The lookup and typed getters here are defaults that
 * subclasses may override, returning JsonNull or throwing.
 */
package rallemex.common.gvi.json;

import java.io.DataInputStream;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public abstract class JsonValue {

	/**
	 * Tag bytes for the binary form; read maps each of the ten to one subclass's read.
	 */
	protected static final int ARRAY = 0;
	protected static final int DOUBLE = 1;
	protected static final int POS_INF = 2;
	protected static final int NEG_INF = 3;
	protected static final int STRING = 4;
	protected static final int LONG = 5;
	protected static final int NAN = 6;
	protected static final int BOOLEAN = 7;
	protected static final int OBJECT = 8;
	protected static final int NULL = 9;

	protected JsonValue() {
	}

	public static JsonValue read(final JsonInputContext context) throws IOException {
		final DataInputStream stream = context.getStream();

		final int cls = stream.readByte();
		switch (cls) {
			case ARRAY:
				return JsonArray.read(context);

			case DOUBLE:
				return JsonDouble.read(context);

			case POS_INF:
				return JsonPositiveInfinity.read(context);

			case NEG_INF:
				return JsonNegativeInfinity.read(context);

			case STRING:
				return JsonString.read(context);

			case LONG:
				return JsonLong.read(context);

			case NAN:
				return JsonNaN.read(context);

			case BOOLEAN:
				return JsonBoolean.read(context);

			case OBJECT:
				return JsonObject.read(context);

			case NULL:
				return JsonNull.read(context);

			// A tag outside 0 to 9 is reported as an unchecked RuntimeException rather than an
			// IOException.
			default:
				throw new RuntimeException(
						"internal error : unexpected JSON class [" + cls
								+ "]");
		}
	}

	/**
	 * Type name for display in messages.
	 */
	public abstract String getFriendlyTypeName();

	public void accept(final IJsonValueVisitor visitor) {
	}

	public boolean isNull() {
		return false;
	}

	/**
	 * Lookup on a value without fields yields JsonNull.INSTANCE rather than null, so chained
	 * lookups need no null checks; the typed getters below throw JsonException instead.
	 */
	public JsonValue getValue(final String key) {
		return JsonNull.INSTANCE;
	}

	@Nullable
	public String getStringValue(final String key) {
		throw new JsonException("internal error : inconsistent usage of getStringValue");
	}

	public int getIntValue(final String name) {
		throw new JsonException("internal error : inconsistent usage of getIntValue");
	}

	public boolean getBooleanValue(final String name) {
		throw new JsonException("internal error : inconsistent usage of getBooleanValue");
	}

	/**
	 * Return value on the Java Native side.
	 */
	@Nullable
	public abstract Object getJavaNativeValue();

	public abstract void write(final JsonOutputContext context) throws IOException;
}
