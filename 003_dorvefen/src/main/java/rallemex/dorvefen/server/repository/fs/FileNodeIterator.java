package rallemex.dorvefen.server.repository.fs;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.server.repository.NodeIterator;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;

/**
 * The child nodes of a directory of a file repository.
 */
public class FileNodeIterator extends NodeIterator<FileNode> {

    public FileNodeIterator(List<FileNode> nodes) {
        super(nodes);
    }

    public FileNodeIterator(Iterator<FileNode> nodes, @Nullable Closeable resource) {
        super(nodes, resource);
    }
}
