package rallemex.dorvefen.server.repository.fs;

import java.util.Collections;

/**
 * No child nodes (e.g., the nodes of an empty file repository).
 */
public class FileNodeIteratorEmpty extends FileNodeIterator {

    public FileNodeIteratorEmpty() {
        super(Collections.emptyList());
    }
}
