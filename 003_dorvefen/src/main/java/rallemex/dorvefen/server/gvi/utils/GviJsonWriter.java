/*
 * Appends JSON text to a StringBuilder through chainable calls, and asString returns the result.
 * Typed writers emit values, while write(raw) and writeKey leave punctuation such as colons,
 * commas and braces to the caller. The keyed overloads combine a quoted key, a colon and a value.
 * Strings and enum names are escaped, and null values become the literal null.
 */
package rallemex.dorvefen.server.gvi.utils;

import com.google.visualization.datasource.render.EscapeUtil;

import rallemex.common.gvi.json.serializer.JsonWriteable;
import rallemex.common.gvi.json.serializer.JsonWriter;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class GviJsonWriter implements JsonWriter {
	private final StringBuilder sb;

	public GviJsonWriter() {
		this(new StringBuilder());
	}

	public GviJsonWriter(StringBuilder sb) {
		this.sb = sb;
	}

	@Override
	public JsonWriter writeKey(String key) {
		sb.append(key(key));
		return this;
	}

	@Override
	public JsonWriter write(String raw) {
		sb.append(raw);
		return this;
	}

	public JsonWriter writeNull() {
		sb.append("null");
		return this;
	}

	@Override
	public JsonWriter writeString(@Nullable String value) {
		if (value == null) {
			return writeNull();
		}
		sb.append(str(value));
		return this;
	}

	@Override
	public JsonWriter writeInt(int value) {
		sb.append(value);
		return this;
	}

	@Override
	public JsonWriter writeLong(long value) {
		sb.append(value);
		return this;
	}

	public JsonWriter writeDouble(double value) {
		sb.append(value);
		return this;
	}

	@Override
	public JsonWriter writeBoolean(boolean value) {
		sb.append(value);
		return this;
	}

	public JsonWriter writeLocalDate(@Nullable LocalDate value) {
		if (value == null) {
			return writeNull();
		}
		return writeString(value.toString());
	}

	public JsonWriter writeLocalDateTime(@Nullable LocalDateTime value) {
		if (value == null) {
			return writeNull();
		}
		return writeString(value.toString());
	}

	@Override
	public JsonWriter writeEnum(@Nullable Enum value) {
		if (value == null) {
			return writeNull();
		}
		sb.append(str(value.name()));
		return this;
	}

	/**
	 * For example, {1.0, 2.5} becomes [1.0,2.5]. Inside a matrix, a null row is written as null.
	 */
	public JsonWriter writeVector(@Nullable double[] values) {
		if (values == null) {
			return writeNull();
		}

		sb.append("[");
		for (int ii = 0; ii < values.length; ii++) {
			double value = values[ii];
			if (ii > 0) {
				sb.append(",");
			}
			sb.append(value);
		}
		sb.append("]");

		return this;
	}

	public JsonWriter writeMatrix(@Nullable double[][] values) {
		if (values == null) {
			return writeNull();
		}

		if (values.length == 0) {
			return write("[]");
		}

		sb.append("[");
		for (int ii = 0; ii < values.length; ii++) {
			if (ii > 0) {
				sb.append(",");
			}
			writeVector(values[ii]);
		}
		sb.append("]");

		return this;
	}

	@SuppressWarnings("ConstantConditions")
	public JsonWriter write(String key, List<? extends JsonWriteable> writeables) {
		writeKey(key).write(":[");
		boolean needComma = false;
		for (JsonWriteable writeable : writeables) {
			if (needComma) {
				write(",");
			}
			if (writeable != null) {
				write("{");
				writeable.write(this);
				write("}");
			}
			needComma = true;
		}
		write("]");

		return this;
	}

	@Override
	public JsonWriter write(String key, JsonWriteable writeable) {
		writeKey(key).write(":{");
		writeable.write(this);
		write("}");

		return this;
	}

	@Override
	public JsonWriter write(String key, @Nullable Enum value) {
		return writeKey(key).write(":").writeEnum(value);
	}

	@Override
	public JsonWriter write(String key, @Nullable String value) {
		return writeKey(key).write(":").writeString(value);
	}

	@Override
	public JsonWriter write(String key, int value) {
		return writeKey(key).write(":").writeInt(value);
	}

	@Override
	public JsonWriter write(String key, long value) {
		return writeKey(key).write(":").writeLong(value);
	}

	@Override
	public JsonWriter write(String key, boolean value) {
		return writeKey(key).write(":").writeBoolean(value);
	}

	private String key(String value) {
		return "\"" + value + "\"";
	}

	/**
	 * String values, unlike keys, go through EscapeUtil.jsonEscape before quoting.
	 */
	private String str(String value) {
		return "\"" + EscapeUtil.jsonEscape(value) + "\"";
	}

	/**
	 * Returns everything appended so far, including any text that was already in a StringBuilder
	 * passed to the constructor.
	 */
	public String asString() {
		return sb.toString();
	}
}
