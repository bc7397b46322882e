/*
 * Removes from a JSON object each field whose value holds no data: a null, or an object or array
 * whose members are all such values, checked recursively. Arrays visited directly are left
 * unchanged.
 */
package rallemex.common.gvi.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class JsonValueCleanupVisitor implements IJsonValueVisitor {

	@Override
	public void visit(final JsonObject object) {
		List<String> nulls = null;
		final Set<String> names = object.getFieldNames();
		for (final String name : names) {
			final JsonValue value = object.getValue(name);
			if (isNull(value)) {
				if (nulls == null) {
					nulls = new ArrayList<String>();
				}
				nulls.add(name);
			}
		}

		// Removal waits until the names loop ends so the name set is not changed while being
		// iterated.
		if (nulls != null) {
			for (final String name : nulls) {
				object.removeValue(name);
			}
		}
	}

	@Override
	public void visit(final JsonArray array) {
		// Nothing to do.
	}

	/**
	 * An empty object or array counts as null because its loop finds no member; so
	 * {"a":{"b":null},"c":[]} loses both fields, while [null, 1] is kept.
	 */
	private boolean isNull(final JsonValue value) {
		if (value.isNull()) {
			return true;
		}
		if (value instanceof JsonObject) {
			final JsonObject object = (JsonObject) value;
			final Collection<JsonValue> fields = object.getFields();
			for (final JsonValue field : fields) {
				if (!isNull(field)) {
					return false;
				}
			}
			return true;
		}
		if (value instanceof JsonArray) {
			final JsonArray array = (JsonArray) value;
			final List<JsonValue> items = array.getElements();
			for (final JsonValue item : items) {
				if (!isNull(item)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
