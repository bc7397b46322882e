package rallemex.dorvefen.olap.component.schemas;

import java.io.File;

/**
 * An offline snapshot of a schema: a directory of the offline directory.
 */
public class OlapSnapshotFile {

	private final String name;
	private final File directory;

	public OlapSnapshotFile(String name, File directory) {
		this.name = name;
		this.directory = directory;
	}

	public String getName() {
		return name;
	}

	public File getDirectory() {
		return directory;
	}

	/**
	 * Read from the file system on each call; 0 when the directory is missing or cannot be read.
	 */
	public long getTimestamp() {
		return directory.lastModified();
	}
}
