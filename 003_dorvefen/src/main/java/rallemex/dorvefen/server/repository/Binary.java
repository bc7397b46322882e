package rallemex.dorvefen.server.repository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The content of a document of the repository: opened as many times as needed until disposed.
 */
public class Binary {

	private final Path file;
	private final List<InputStream> opened = new ArrayList<>();

	public Binary(Path file) {
		this.file = file;
	}

	public synchronized InputStream createInputStream() throws RepositoryException {
		try {
			final InputStream in = Files.newInputStream(file);
			opened.add(in);
			return in;
		} catch (IOException ex) {
			throw new RepositoryException("cannot read [" + file + "]", ex);
		}
	}

	public long size() throws RepositoryException {
		try {
			return Files.size(file);
		} catch (IOException ex) {
			throw new RepositoryException("cannot read [" + file + "]", ex);
		}
	}

	public byte[] getBytes() throws RepositoryException {
		try {
			return Files.readAllBytes(file);
		} catch (IOException ex) {
			throw new RepositoryException("cannot read [" + file + "]", ex);
		}
	}

	@Override
	public String toString() {
		try {
			return new String(getBytes(), StandardCharsets.UTF_8);
		} catch (RepositoryException ex) {
			return "binary [" + file + "] : " + ex.getMessage();
		}
	}

	/**
	 * Closes the streams still opened on the content.
	 */
	public synchronized void dispose() {
		for (InputStream in : opened) {
			try {
				in.close();
			} catch (IOException ignored) {
				// closing only
			}
		}
		opened.clear();
	}
}
