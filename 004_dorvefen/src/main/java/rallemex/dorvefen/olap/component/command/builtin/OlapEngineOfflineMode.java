package rallemex.dorvefen.olap.component.command.builtin;

/**
 * How a load uses the offline snapshots of the schema: not at all, read from one, or write one
 * (plain or zipped), or only write one without keeping the schema loaded.
 */
public enum OlapEngineOfflineMode {
	OFF(false, false),
	READ(true, false),
	WRITE(false, true),
	WRITE_ZIP(false, true),
	/**
	 * The flags do not set WRITE, WRITE_ZIP and WRITE_ONLY apart, so only the constant itself
	 * does.
	 */
	WRITE_ONLY(false, true);

	private final boolean read;
	private final boolean write;

	OlapEngineOfflineMode(boolean read, boolean write) {
		this.read = read;
		this.write = write;
	}

	/**
	 * Only OFF is inactive, since every other mode either reads or writes a snapshot.
	 */
	public boolean isActive() {
		return read || write;
	}

	public boolean isReadActive() {
		return read;
	}

	public boolean isWriteActive() {
		return write;
	}
}
