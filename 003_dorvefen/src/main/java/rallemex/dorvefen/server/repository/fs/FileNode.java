/*
 * Adapts an OlapFile to the repository's Node type for file-backed sessions. Names and paths are
 * turned into OlapPathEntry and OlapPath through FilePathUtils, which unescapes file names, and
 * modification times come from the underlying java.io.File.
 */
package rallemex.dorvefen.server.repository.fs;

import rallemex.common.fs.CdVFilePath;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.server.repository.Node;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.function.Consumer;

public class FileNode extends Node<FileSession> {

    private final OlapFile file;

    public FileNode(FileSession session, OlapFile file) {
        // The directory flag is taken once, when the node is built, so it does not follow later
        // changes to the file.
        super(session, file.isDirectory());
        this.file = file;
    }

    public OlapFile file() {
        return file;
    }

    @Override
    public OlapPathEntry getName() {
        return FilePathUtils.createFromFileName(file.getName());
    }

    @Override
    public OlapPath getPath() {
        return FilePathUtils.createFromFilePath(file.getPath());
    }

    @Override
    public Date getLastModified() {
        // File.lastModified gives 0 for a missing file or an I/O error. That case, and any
        // negative value, yields null.
        long lastModified = file.__getUnderlying().lastModified();
        if (lastModified > 0) {
            return new Date(lastModified);
        }
        return null;
    }

    @Override
    public Date getLastModifiedX() {
        File underlying = file.__getUnderlying();
        // A directory named like "sales.icc-report" that holds a regular file
        // "report-definition.icc-report-def" reports that inner file's time. Any other file, or a
        // report directory without it, falls back to getLastModified.
        if (underlying.isDirectory() && underlying.getName().endsWith(".icc-report")) {
            File report = new File(underlying, "report-definition.icc-report-def") ;
            if (report.isFile() && report.exists()) {
                return new Date(report.lastModified());
            }
        }
        return getLastModified();
    }

    public InputStream createInputStream() throws IOException {
        return file.createInputStream();
    }

    public void processAllFiles(DirectoryStream.Filter<? super Path> filter, Consumer<CdVFilePath> action) throws IOException {
        file.processAllFiles(filter, action);
    }

}
