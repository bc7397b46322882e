/*
 * Reads typed values from a JSON text that is parsed once in the constructor. Each key addresses
 * either a field of the root object or, with a dotted prefix, a field of one named child object:
 * obj picks the object and key strips the prefix. When the named child is missing, reads return
 * null, 0 or false instead of failing.
 */
package rallemex.dorvefen.server.gvi.utils;

import rallemex.common.gvi.json.JsonParser;
import rallemex.common.gvi.json.JsonValue;
import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.utils.CdLocaleUtils;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class GviJsonReader implements JsonReader {
	private final String input;
	private final JsonValue json;

	public GviJsonReader(String input) {
		this.input = input;
		json = new JsonParser().parse(input);
	}

	/**
	 * Drops everything up to and including the first dot, so "query.locale" becomes "locale". A
	 * key without a dot is returned unchanged.
	 */
	private String key(String key) {
		int dot = key.indexOf(".");
		if (dot > -1) {
			key = key.substring(dot + 1);
		}
		return key;
	}

	/**
	 * Only the text before the first dot selects a child, so "a.b.c" looks up child "a" and then
	 * field "b.c". Only one level of nesting is supported.
	 */
	private JsonValue obj(String key) {
		JsonValue jValue = json;
		int dot = key.indexOf(".");
		if (dot > -1) {
			String objName = key.substring(0, dot);
			jValue = json.getValue(objName);
		}
		return jValue;
	}

	@Override
	@Nullable
	public String readString(String key) {
		JsonValue obj = obj(key);
		if (obj == null) {
			return null;
		}
		key = key(key);
		return obj.getStringValue(key);
	}

	@Override
	@Nullable
	public Locale readLocale(String key) {
		JsonValue obj = obj(key);
		if (obj == null) {
			return null;
		}
		key = key(key);
		String localeName = obj.getStringValue(key);
		if (localeName == null) {
			return null;
		}
		return CdLocaleUtils.fromName(localeName);
	}

	/**
	 * A missing child object yields 0 here, and false in readBoolean.
	 */
	@Override
	public int readInt(String key) {
		JsonValue obj = obj(key);
		if (obj == null) {
			return 0;
		}
		key = key(key);
		int value = obj.getIntValue(key);
		return value;
	}

	@Override
	public boolean readBoolean(String key) {
		JsonValue obj = obj(key);
		if (obj == null) {
			return false;
		}
		key = key(key);
		boolean value = obj.getBooleanValue(key);
		return value;
	}
}
