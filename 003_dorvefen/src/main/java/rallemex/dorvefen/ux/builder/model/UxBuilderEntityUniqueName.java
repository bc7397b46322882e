package rallemex.dorvefen.ux.builder.model;

import java.util.Objects;

/**
 * Identifies any schema entity by its type (e.g. "dimension") and uuid.
 */
public class UxBuilderEntityUniqueName {

	private final String type;
	private final String uuid;

	public UxBuilderEntityUniqueName(String type, String uuid) {
		this.type = type;
		this.uuid = uuid;
	}

	public String getType() {
		return type;
	}

	public String getUuid() {
		return uuid;
	}

	@Override
	public boolean equals(Object o) {
		// type and uuid are both compared, so the same uuid under two types gives two different
		// names. A null type or uuid throws from equals.
		return o instanceof UxBuilderEntityUniqueName other && type.equals(other.type) && uuid.equals(other.uuid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, uuid);
	}

	@Override
	public String toString() {
		// For example, "dimension:" followed by the uuid. This matches the fields compared in
		// equals.
		return type + ":" + uuid;
	}
}
