package rallemex.dorvefen.ux.builder.model;

/**
 * Proof that the schema definition is held locked (read or write) by the current request; the
 * schema accessors require it. Carries the revision the definition was read at.
 */
public final class UxBuilderSchemaLock {

	/**
	 * True for a write lock, false for a read lock.
	 */
	private final boolean write;
	/**
	 * The definition revision when the lock was taken.
	 */
	private final int revNumber;

	public UxBuilderSchemaLock(boolean write, int revNumber) {
		this.write = write;
		this.revNumber = revNumber;
	}

	public boolean isWrite() {
		return write;
	}

	public int getRevNumber() {
		return revNumber;
	}
}
