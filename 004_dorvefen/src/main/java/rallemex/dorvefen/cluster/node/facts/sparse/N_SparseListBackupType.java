/*
 * Maps each sparse list kind to the integer stored in backups and back, so changing a value would
 * make existing backups read as a different or unknown kind.
 */
package rallemex.dorvefen.cluster.node.facts.sparse;

public enum N_SparseListBackupType {
	PAGINATED(0), HASH(1),;

	private final int persistentValue;

	N_SparseListBackupType(final int persistentValue) {
		this.persistentValue = persistentValue;
	}

	public int persistentValue() {
		return this.persistentValue;
	}

	public static N_SparseListBackupType persistentValueOf(final int persistentValue) {
		switch (persistentValue) {
			case 0:
				return PAGINATED;
			case 1:
				return HASH;
			default:
				throw new RuntimeException("internal error: unexpected sparse list backup type [" + persistentValue + "]");
		}
	}

}
