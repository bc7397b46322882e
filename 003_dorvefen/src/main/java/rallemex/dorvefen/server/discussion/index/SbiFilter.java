/*
 * Optional pair of a report-name set and a sub-cube, used to decide whether one filter covers
 * another. create returns null rather than a filter with nothing in it.
 */
package rallemex.dorvefen.server.discussion.index;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class SbiFilter {
	private final @Nullable Set<String> reportNames;
	private final @Nullable SbiSubCube subCube;

	private SbiFilter(final @Nullable Set<String> reportNames, final @Nullable SbiSubCube subCube) {
		this.reportNames = reportNames;
		this.subCube = subCube;
	}

	public static @Nullable SbiFilter create(final @Nullable SbiSubCube subCube) {
		return create(null, subCube);
	}

	public static @Nullable SbiFilter create(final @Nullable Set<String> reportNames, final @Nullable SbiSubCube subCube) {
		// An empty name set is turned into null, so an empty set and null behave alike; with no
		// names and no sub-cube, there is no filter.
		final Set<String> rNames = ((reportNames == null) || !reportNames.isEmpty()) ? reportNames : null;
		if ((rNames == null) && (subCube == null)) return null;
		return new SbiFilter(rNames, subCube);
	}

	public boolean isError() {
		return (subCube != null) && subCube.isError();
	}

	public @Nullable String getSchemaName() {
		return (subCube != null) ? subCube.getSchemaName() : null;
	}

	/**
	 * Report names restrict only when both sides have them, and then at least one name must be
	 * shared. After that, a missing sub-cube on either side passes; otherwise SbiSubCube.contains
	 * decides. Names {a,b} against {c} give false before any cube check.
	 */
	public boolean contains(OlapEngineRequestContext eContext, SbiFilter other) {
		if ((reportNames != null) && (other.reportNames != null)) {
			final Set<String> common = new HashSet<>(reportNames);
			common.retainAll(other.reportNames);
			if (common.isEmpty()) return false;
		}

		if (subCube == null) return true;
		if (other.subCube == null) return true;
		return subCube.contains(eContext, other.subCube);
	}
}
