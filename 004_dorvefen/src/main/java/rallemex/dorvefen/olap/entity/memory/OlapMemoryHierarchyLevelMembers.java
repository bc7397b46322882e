package rallemex.dorvefen.olap.entity.memory;

import rallemex.dorvefen.olap.entity.level.OlapLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data holder for all level of hierarchy
 */
public class OlapMemoryHierarchyLevelMembers {
	/**
	 * One handler per level, created lazily; not synchronized.
	 */
	private final Map<OlapLevel, IOlapMemoryLevelMember> data = new HashMap<>();

	/**
	 * Constructor.
	 *
	 */
	public OlapMemoryHierarchyLevelMembers() {
	}

	/**
	 * Creates data handler for level or get already created.
	 *
	 * @param level -level
	 * @return data handler for member of level
	 */
	public IOlapMemoryLevelMember getOrCreateDataHandler(OlapLevel level) {
		IOlapMemoryLevelMember dataLevel = data.get(level);
		if (dataLevel == null) {
			dataLevel = OlapLevelMemoryFactory
					.createOlapMemoryLevelMember(
							level
					);
			// Later calls for the same level return this same handler.
			data.put(level, dataLevel);
		}
		return dataLevel;
	}

	/**
	 * Trims the data of every level to size.
	 */
	public void trimToSize(boolean incrLoad, boolean incrLoadActive) {
		for (IOlapMemoryLevelMember levelMemory : data.values()) {
			levelMemory.trimToSize(incrLoad, incrLoadActive);
		}
	}

	/**
	 * Trims the data of every level to size once the build is finished.
	 */
	public void onFinishBuild(boolean incrLoad, boolean incrLoadActive) {
		// Same work as trimToSize; every level is trimmed once the build ends.
		for (IOlapMemoryLevelMember levelMemory : data.values()) {
			levelMemory.trimToSize(incrLoad, incrLoadActive);
		}
	}

	/**
	 * Removes all data except target member level.
	 *
	 * @param level  - member level
	 */
	public void removeAllExcept(OlapLevel level) {
		// Copy of the keys so entries can be removed while looping without a
		// ConcurrentModificationException.
		List<OlapLevel> levels = new ArrayList<>(data.keySet());
		for (OlapLevel olapLevel : levels) {
			// Compared by identity, so only the very same level instance is kept.
			if (olapLevel != level) {
				data.remove(olapLevel);
			}
		}
	}
}
