package rallemex.dorvefen.ux.admin.queries.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The files of a server directory shown by the admin (audit, ...), and the lookup of one of them
 * by the name the client sends (which may not leave the directory).
 */
public abstract class UxDirectoryFiles {

	private UxDirectoryFiles() {
	}

	/**
	 * The files (not the sub-directories), the latest modified first.
	 */
	public static List<File> list(File directory) {
		File[] files = directory.listFiles(File::isFile);
		// listFiles gives null when the path is not a readable directory; the result is then
		// empty.
		if (files == null) {
			return new ArrayList<>();
		}
		List<File> list = new ArrayList<>(Arrays.asList(files));
		// For example, a file modified at 200 comes before one modified at 100.
		list.sort(Comparator.comparingLong(File::lastModified).reversed());
		return list;
	}

	/**
	 * Null when no such file is directly in the directory.
	 */
	@Nullable
	public static File find(File directory, @Nullable String name) throws IOException {
		if (name == null || name.isEmpty()) {
			return null;
		}
		// The canonical form resolves ".." and links, so a name like "../x" ends up outside the
		// directory.
		File file = new File(directory, name).getCanonicalFile();
		// Only a file directly in the directory is found; a name with a sub-directory path is
		// refused as well.
		if (!directory.getCanonicalFile().equals(file.getParentFile()) || !file.isFile()) {
			return null;
		}
		return file;
	}
}
