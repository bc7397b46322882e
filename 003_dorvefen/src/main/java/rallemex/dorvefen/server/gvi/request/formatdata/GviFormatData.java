/*
 * Static readers for parsed GVI JSON cell data that throw JsonParserException naming the field
 * when a value is missing or of the wrong type, plus a Cell wrapper that exposes a cell's value,
 * format string and colours. The class is abstract and holds no state.
 */
package rallemex.dorvefen.server.gvi.request.formatdata;

import rallemex.common.gvi.json.JsonArray;
import rallemex.common.gvi.json.JsonBoolean;
import rallemex.common.gvi.json.JsonLong;
import rallemex.common.gvi.json.JsonObject;
import rallemex.common.gvi.json.JsonParserException;
import rallemex.common.gvi.json.JsonString;
import rallemex.common.gvi.json.JsonValue;
import rallemex.common.mdx.CdMdxColorUtils;
import rallemex.common.utils.CdStringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GviFormatData {
	/**
	 * Returns the long stored under "NaN_" of an object, or -1 when the value is not an object or
	 * has no long there; GviFormatDataHelper treats 0 as NaN and 1 as positive infinity.
	 */
	public static long isNaN(@NotNull JsonValue json) {
		if (json instanceof JsonObject) {
			JsonObject obj = (JsonObject) json;

			JsonValue nan = obj.getValue("NaN_");
			if (nan != null && nan instanceof JsonLong) {
				JsonLong t = (JsonLong) nan;
				return t.getValue();
			}
		}

		return -1L;
	}

	// helpers
	public static JsonArray getExistingArrayValue(JsonValue json, String name) {
		JsonValue val = getExistingValue(json, name);

		if (val instanceof JsonArray) {
			return (JsonArray) val;
		}

		// val cannot be null here, because getExistingValue throws for a missing field.
		throw new JsonParserException("data field type mismatch [" + name + "] : expecting an array value : got [" + val.getFriendlyTypeName() + "]");
	}

	public static JsonArray getExistingArrayValue(JsonArray json, String name, int idx) {
		JsonValue val = getExistingValue(json, name, idx);

		if (val instanceof JsonArray) {
			return (JsonArray) val;
		}

		throw new JsonParserException("data field type mismatch [" + name + "/" + idx + "] : expecting an array value : got [" + val.getFriendlyTypeName() + "]");
	}

	public static JsonValue getExistingValue(JsonArray json, String name, int idx) {
		// A JSON null element counts as missing, and the error message carries the index.
		JsonValue val = json.getElement(idx);

		if (val.isNull()) {
			throw new JsonParserException("missing element [" + idx + "] for [" + name + "]");
		}

		return val;
	}

	public static int getExistingIntegerValue(JsonValue json, String name) {
		JsonValue val = getExistingValue(json, name);

		if (val instanceof JsonLong) {
			// The narrowing cast keeps the low 32 bits, so 4294967297 becomes 1.
			return (int) ((JsonLong) val).getValue();
		}

		throw new JsonParserException("data field type mismatch [" + name + "] : expecting an integer value : got [" + val.getFriendlyTypeName() + "]");
	}

	static String getExistingAsStringValue(JsonValue json, String name) {
		JsonValue val = getExistingValue(json, name);

		Object javaNativeValue = val.getJavaNativeValue();
		// A null native value yields an empty string instead of "null".
		return javaNativeValue == null ? "" : javaNativeValue.toString();
	}

	static JsonValue getExistingValue(JsonValue json, String name) {
		JsonValue val = json.getValue(name);
		if (val == null) {
			throw new JsonParserException("missing data field [" + name + "]");
		}

		return val;
	}

	public static boolean getBooleanValue(JsonValue json, String name, boolean defaultValue) {
		// An absent field gives defaultValue; a present value of any non-boolean type throws.
		JsonValue val = json.getValue(name);

		if (val == null) {
			return defaultValue;
		}

		if (val instanceof JsonBoolean) {
			return ((JsonBoolean) val).getValue();
		}

		throw new JsonParserException("data field type mismatch [" + name + "] : expecting a boolean value : got [" + val.getFriendlyTypeName() + "]");
	}

	public static class Cell {
		private final JsonValue json;

		public Cell(JsonValue json) {
			this.json = json;
		}

		@Nullable
		public static Integer getColor(JsonValue color) {
			// Only strings starting with "#" are converted; any other value, null included, gives
			// null.
			if (color instanceof JsonString) {
				String hex = ((JsonString) color).getValue();
				if (hex.startsWith("#")) {
					return CdMdxColorUtils.rgb(hex);
				}
			}

			return null;
		}

		@NotNull
		public JsonValue getValueAsJson() {
			// "v" is required, so a cell without it throws JsonParserException.
			return getExistingValue(json, "v");
		}

		@Nullable
		public String getDataFormat() {
			// "df" wins over "fs"; an empty string in either falls through to the next, and null
			// means no format.
			String df = json.getStringValue("df");
			if (!CdStringUtils.isEmpty(df)) {
				return df;
			}

			String fs = json.getStringValue("fs");
			if (!CdStringUtils.isEmpty(fs)) {
				return fs;
			}

			return null;
		}

		@Nullable
		public Integer getBackColor() {
			return getColor(json.getValue("bc"));
		}

		@Nullable
		public Integer getForeColor() {
			return getColor(json.getValue("fc"));
		}
	}
}
