/*
 * Lists one folder level of the MDX query repository as a file chooser tree. The node id is
 * resolved to a repository path. The repository's sub-directories and query entries at that path
 * are turned into UxMdxFile items, each group is sorted by caption ignoring case, and the items
 * become tree nodes with folders ahead of files. Directory items also record whether the folder
 * has any child on disk. hasLazyChildren checks this by opening the directory and testing for a
 * first element. For a tree id other than "ic3-mdx-queries", the reply is a tree with null nodes
 * and no repository access.
 */
package rallemex.dorvefen.ux.mdx.queries.files;

import rallemex.dorvefen.gwt.server.repository.MdxQueryRepository;
import rallemex.dorvefen.gwt.server.repository.StringRepository;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.queries.fs.UxFileChooserNodeType;
import rallemex.dorvefen.ux.builder.queries.fs.UxFileChooserTree;
import rallemex.dorvefen.ux.builder.queries.fs.UxFileChooserTreeNode;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.mdx.queries.files.result.UxMdxFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxGetMdxFilesQuery extends UxAbstractMdxFilesQuery {

    /**
     * Null is allowed here and leads to the null-node reply.
     */
    @Nullable
    private final String                         treeId;

    /**
     * Folder to list. Null or empty lists the repository root.
     */
    @Nullable
    private final String                         nodeId;


    protected UxGetMdxFilesQuery(final UxQueryMeta meta,
                                 final OlapRequestId requestId,
                                 final @Nullable String treeId,
                                 final @Nullable String nodeId) {
        super(meta, requestId);
        this.treeId = treeId;
        this.nodeId = nodeId;
    }


    // ==========================================================================================
    // UxAbstractMdxFilesQuery

    @Override
    protected UxReply doExecuteQuery(final UxQueryContext queryContext,
                                     final MdxQueryRepository repository) {
        // The tree id and node id are still echoed back so the client can match the reply to its
        // request.
        if (!"ic3-mdx-queries".equals(treeId)) {
            return UxReply.actionSuccess(new UxFileChooserTree(treeId, nodeId, null));
        }

        // Example: with nodeId null, rPath is "", and both listings below run on the root.
        final String rPath = asMdxRepositoryPath(repository, nodeId);

        final List<UxMdxFile> uxDirectories = new ArrayList<>();
        // Sub-directories come from the repository, not from a direct file listing, so the
        // repository decides which folders are visible.
        final Iterable<File> directories = repository.getDirectories(rPath);
        for (File directory : directories) {
            // The File overload of the helper gives a path relative to the base directory, which
            // becomes the node id the client will send back to expand this folder.
            final String path = asMdxRepositoryPath(repository, directory);
            uxDirectories.add(new UxMdxFile(path,
                                            true,
                                            directory.getName(),
                                            hasLazyChildren(directory)));
        }

        final List<UxMdxFile> uxEntries = new ArrayList<>();
        // Each entry is mapped through its XML file, so an entry's node id is the relative path of
        // that file. The UxGetMdxFileContentQuery path must match this form.
        final Iterable<MdxQueryRepository.Query> entries = repository.getEntries(rPath);
        for (StringRepository.PersistentStringEntity entry : entries) {
            final String path = asMdxRepositoryPath(repository, entry.getXmlFile());
            uxEntries.add(new UxMdxFile(path, false, entry.getName()));
        }

        // directories first, then entries; each group sorted by caption
        final List<UxMdxFile> uxFiles = new ArrayList<>();
        // compareToIgnoreCase ignores case, so "alpha" sorts before "Beta". The sort reads
        // captions, so a null caption would throw here.
        uxDirectories.sort((o1, o2) -> o1.getCaption().compareToIgnoreCase(o2.getCaption()));
        uxEntries.sort((o1, o2) -> o1.getCaption().compareToIgnoreCase(o2.getCaption()));
        uxFiles.addAll(uxDirectories);
        uxFiles.addAll(uxEntries);

        final List<UxFileChooserTreeNode> nodes = new ArrayList<>();
        for (UxMdxFile uxFile : uxFiles) {
            final UxFileChooserNodeType type;
            final boolean isMoreItem;
            if (uxFile.isDirectory()) {
                type = UxFileChooserNodeType.Folder;
                isMoreItem = false;
            } else {
                type = UxFileChooserNodeType.File;
                isMoreItem = false;
            }

            // Nodes without children get an empty child list, the others null. The flag of entry
            // items is whatever the three-argument UxMdxFile constructor sets.
            final boolean hasLazyChildren = uxFile.isHasLazyChildren();
            nodes.add(new UxFileChooserTreeNode(uxFile.getPath(),
                                                uxFile.getCaption(),
                                                type,
                                                !hasLazyChildren ? Collections.emptyList() : null,
                                                isMoreItem));
        }
        return UxReply.actionSuccess(new UxFileChooserTree(treeId, nodeId, nodes));
    }

    /**
     * True when the file is a directory holding at least one entry.
     */
    private static boolean hasLazyChildren(final File file) {
        // Plain files and missing paths have no children.
        if (!file.isDirectory()) {
            return false;
        }

        try {
            final Path fileP = file.toPath();
            // try-with-resources closes the directory stream even when the first read throws.
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(fileP)) {
                // Only the first element is requested, so the cost does not grow with folder size.
                // Any file or folder counts, not only MDX entries.
                return dirStream.iterator().hasNext();
            }
        } catch (final IOException ex) {
            // The error is logged, and the method then falls through to false, so an unreadable
            // folder is shown as empty.
            OlapLoggers.UX_REQUEST.error("[UX] hasLazyChildren IO error", ex);
        }

        return false;
    }

}
