package rallemex.dorvefen.ux.admin.queries.utils;

import rallemex.dorvefen.fs.OlapFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.jetbrains.annotations.Nullable;

/**
 * A file sent as an attachment: either in-memory bytes or a server file streamed when written.
 */
public class UxFileWrapper {

	private final String name;
	@Nullable
	private final String mimeType;
	@Nullable
	private final byte[] bytes;
	@Nullable
	private final OlapFile file;
	@Nullable
	private final File plainFile;
	private final boolean deleteWhenWritten;

	/**
	 * The factories set exactly one of bytes, file and plainFile, and write checks them in that
	 * order.
	 */
	private UxFileWrapper(String name, @Nullable String mimeType, @Nullable byte[] bytes, @Nullable OlapFile file, @Nullable File plainFile, boolean deleteWhenWritten) {
		this.name = name;
		this.mimeType = mimeType;
		this.bytes = bytes;
		this.file = file;
		this.plainFile = plainFile;
		this.deleteWhenWritten = deleteWhenWritten;
	}

	public static UxFileWrapper forBinary(String name, byte[] bytes, @Nullable String mimeType) {
		return new UxFileWrapper(name, mimeType, bytes, null, null, false);
	}

	/**
	 * A file of the server (e.g. an audit file) streamed when written.
	 */
	public static UxFileWrapper forFile(File file, @Nullable String mimeType) {
		return new UxFileWrapper(file.getName(), mimeType, null, null, file, false);
	}

	/**
	 * A temporary file of the server (e.g. a zip made for the download) removed once sent.
	 */
	public static UxFileWrapper forTmpFile(File file, String name, @Nullable String mimeType) {
		// The name sent may differ from the name of the temporary file.
		return new UxFileWrapper(name, mimeType, null, null, file, true);
	}

	/**
	 * deleteWhenWritten: the file is a temporary one (e.g. a zip made for the download) removed
	 * once sent.
	 */
	public static UxFileWrapper forOlapFile(OlapFile file, String name, @Nullable String mimeType, boolean deleteWhenWritten) {
		return new UxFileWrapper(name, mimeType, null, file, null, deleteWhenWritten);
	}

	public String getName() {
		return name;
	}

	@Nullable
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * The stream is written to but not closed here.
	 */
	public void write(OutputStream out) throws IOException {
		if (bytes != null) {
			out.write(bytes);
			return;
		}
		if (plainFile != null) {
			try {
				// The temporary file is deleted even when the copy fails.
				Files.copy(plainFile.toPath(), out);
			} finally {
				if (deleteWhenWritten) {
					Files.deleteIfExists(plainFile.toPath());
				}
			}
			return;
		}
		// Reached only by the forOlapFile wrappers, the only ones with file set.
		try (InputStream in = file.createInputStream()) {
			in.transferTo(out);
		} finally {
			if (deleteWhenWritten) {
				File underlying = file.__getUnderlying();
				// When the delete fails, it is retried at JVM exit. An OlapFile without an
				// underlying file is not deleted.
				if (underlying != null && !underlying.delete()) {
					underlying.deleteOnExit();
				}
			}
		}
	}
}
