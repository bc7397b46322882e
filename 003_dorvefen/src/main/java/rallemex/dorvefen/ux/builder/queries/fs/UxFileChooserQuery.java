/*
 * Answers a file-chooser request by listing the entries of the query context's root file system as
 * tree nodes. The tree and node ids come from the request, and so does a node type that limits the
 * listing to folders or allows files too. With no node id it lists the roots, and with a node id
 * it lists the entries under that path. Each returned node gets a children value from
 * hasLazyChildren, and IO failures from listing become a schema service exception.
 */
package rallemex.dorvefen.ux.builder.queries.fs;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.fs.OlapFileSystem;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.UxBuilderQuery;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxFileChooserQuery
        extends UxBuilderQuery {
    /**
     * Equals 4096, and it is passed as the first argument to every sortedList call in this class.
     */
    private static final int MAX_COUNT = 1024 * 4;
    /**
     * Only Folder changes behaviour: it makes both browse methods skip entries that are not
     * directories.
     */
    private final UxFileChooserNodeType nodeType;
    @Nullable
    private final String treeId;
    @Nullable
    private final String nodeId;

    public UxFileChooserQuery (UxQueryMeta queryMeta,
                               OlapRequestId requestId,
                               @Nullable String nodeType,
                               @Nullable String treeId,
                               @Nullable String nodeId) {
        super(queryMeta, requestId);
        // Only the exact string "Folder" selects Folder, so null, "folder" or "File" all give
        // File.
        this.nodeType = (UxFileChooserNodeType.Folder.name().equals(nodeType)) ? UxFileChooserNodeType.Folder
                                                                               : UxFileChooserNodeType.File;
        this.treeId = treeId;
        this.nodeId = nodeId;
    }

    @Override
    protected UxReply executeQueryForPersistentSchema (UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        // Any other tree id, null included, returns a tree with a null node list without touching
        // the file system.
        if (!UxFileChooserQueryMeta.TREE_FILE_SYSTEM.equals(this.treeId)) {
            return UxReply.actionSuccess(new UxFileChooserTree(this.treeId, this.nodeId, null));
        }
        final OlapFileSystem fs = queryContext.getRootFileSystem();
        final List<UxFileChooserTreeNode> nodes = new ArrayList<>();
        try {
            // A null or empty node id means the roots are listed, and anything else is used as the
            // path to list under.
            if (CdStringUtils.isEmpty(this.nodeId)) {
                this.browseRootNodes(queryContext, fs, nodes);
            } else {
                this.browseNodes(queryContext, fs, this.nodeId, nodes);
            }
        } catch (IOException ex) {
            OlapLoggers.UX_REQUEST.error("file system browsing IO error", ex);
            // The error carries "IO error" and the exception message. IO failures inside
            // hasLazyChildren never reach this point because that method logs them itself.
            throw new UxBuilderSchemaServiceException(
                    CdError.create(UxErrorCode.ERROR_UNEXPECTED, new Serializable[]{"IO error", ex.getMessage()}));
        }
        return UxReply.actionSuccess(new UxFileChooserTree(this.treeId, this.nodeId, nodes));
    }

    private void browseRootNodes (UxQueryContext context,
                                  OlapFileSystem fs,
                                  List<UxFileChooserTreeNode> nodes) throws IOException {
        // When exactly one root exists and it is a directory with at least one listed child, the
        // result is that root alone with its children already filled in. Otherwise every root goes
        // through the loop below.
        final List<OlapFile> roots = fs.sortedList(MAX_COUNT, true);
        // a single non-empty root directory is returned already expanded
        if (roots.size() == 1) {
            final OlapFile root = roots.get(0);
            if (root.isDirectory()) {
                final String rootNodeId = root.getPath();
                final String rootNodeCaption = root.getName();
                final List<UxFileChooserTreeNode> children = new ArrayList<>();
                this.browseNodes(context, fs, rootNodeId, children);
                // An empty child list, for example when the node type is Folder and the root holds
                // only files, falls through, and the loop then adds the root with no children
                // filled in.
                if (!children.isEmpty()) {
                    nodes.add(
                            new UxFileChooserTreeNode(rootNodeId, rootNodeCaption, UxFileChooserNodeType.Folder,
                                                      children, false));
                    return;
                }
            }
        }
        for (final OlapFile root : roots) {
            if (UxFileChooserNodeType.Folder == this.nodeType && !root.isDirectory()) {
                continue;
            }
            final String nodeName = root.getName();
            final String nodeId = root.getPath();
            final UxFileChooserNodeType type =
                    (root.isDirectory()) ? UxFileChooserNodeType.Folder : UxFileChooserNodeType.File;
            final boolean hasLazyChildren = UxFileChooserQuery.hasLazyChildren(root);
            // Children are null when the entry is a directory with at least one entry, and an
            // empty list otherwise. The last constructor argument is always false here.
            nodes.add(
                    new UxFileChooserTreeNode(nodeId, nodeName, type,
                                              (!hasLazyChildren) ? Collections.emptyList() : null, false));
        }
    }

    /**
     * Appends one node per entry listed under nodeId, using the same node type filter and children
     * rule as the root listing, but it does not expand them.
     */
    private void browseNodes (UxQueryContext context,
                              OlapFileSystem fs,
                              String nodeId,
                              List<UxFileChooserTreeNode> nodes) throws IOException {
        final List<OlapFile> files = fs.sortedList(MAX_COUNT, nodeId, false);
        for (final OlapFile file : files) {
            if (UxFileChooserNodeType.Folder == this.nodeType && !file.isDirectory()) {
                continue;
            }
            final String fileName = file.getName();
            final String fileId = file.getPath();
            final UxFileChooserNodeType type =
                    (file.isDirectory()) ? UxFileChooserNodeType.Folder : UxFileChooserNodeType.File;
            final boolean hasLazyChildren = UxFileChooserQuery.hasLazyChildren(file);
            nodes.add(
                    new UxFileChooserTreeNode(fileId, fileName, type,
                                              (!hasLazyChildren) ? Collections.emptyList() : null, false));
        }
    }

    /**
     * Returns true only for a directory whose stream yields at least one entry. It reads just the
     * first entry rather than counting them, and try-with-resources closes the stream.
     */
    private static boolean hasLazyChildren (OlapFile file) {
        if (!file.isDirectory()) {
            return false;
        }
        try {
            final Path fileP = file.__getUnderlying().toPath();
            try (final DirectoryStream<Path> dirStream = Files.newDirectoryStream(fileP)) {
                return dirStream.iterator().hasNext();
            }
        } catch (IOException ex) {
            // A directory that cannot be opened is logged and reported as having no children, so
            // the listing goes on.
            OlapLoggers.UX_REQUEST.error("[UX] hasLazyChildren IO error", ex);
            return false;
        }
    }
}
