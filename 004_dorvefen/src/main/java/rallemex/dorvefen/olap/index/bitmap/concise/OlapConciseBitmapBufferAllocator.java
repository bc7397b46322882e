/*
 * Hands out fixed-size bitmap buffers carved in sequence from a growing set of memory-mapped files
 * inside one newly created directory. Each allocate call turns a running buffer counter into an
 * int-item offset, picks the file that offset falls in (appending the next file when the offset
 * crosses into it), and lets that file build the buffer. save writes the file count, each file's
 * pages and then the counter, and restore reads them back in the same order. cleanupResources
 * releases every file and then deletes the directory.
 */
package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;

import java.io.File;
import java.io.IOException;

public class OlapConciseBitmapBufferAllocator {
    /**
     * Guards the counter and the files array together, so concurrent allocate calls get distinct
     * offsets and never grow the array twice.
     */
    private final Object globalLOCK = new Object();

    private final OlapConciseBitmapBufferAllocatorConfiguration configuration;
    private final boolean deleteLocationContainer;
    private final File location;

    /**
     * Indexed by file number; slot n covers item offsets from n << fileItemCountBits up to the
     * start of the next file.
     */
    private OlapConciseBitmapBufferFile[] files;
    /**
     * Number of buffers handed out so far; multiplied by the buffer item count it gives the next
     * buffer's offset.
     */
    private int allocatedBufferCount;

    public OlapConciseBitmapBufferAllocator(OlapConciseBitmapBufferAllocatorConfiguration configuration) {
        this(configuration, false);
    }

    public OlapConciseBitmapBufferAllocator(OlapConciseBitmapBufferAllocatorConfiguration configuration, boolean deleteLocationContainer) {
        this.configuration = configuration;
        this.location = this.configuration.getLocation();
        // The directory must be new: an existing one is refused, and mkdir creates only the last
        // path level, so its parent must already exist.
        if (location.exists()) {
            throw new RuntimeException("file error: existing location : " + location.getAbsolutePath());
        }
        if (!location.mkdir()) {
            throw new RuntimeException("file error: could not create : " + location.getAbsolutePath());
        }
        this.deleteLocationContainer = deleteLocationContainer;
        this.allocatedBufferCount = 0;
        this.files = new OlapConciseBitmapBufferFile[1];
        // File 0 is created at once, which creates its data file on disk and maps its first page.
        this.files[0] = new OlapConciseBitmapBufferFile(configuration, 0);
    }

    public void cleanupResources(OlapFileCleaner cleaner, OlapConciseBitmapBufferGuts[][] guts) {
        for (OlapConciseBitmapBufferFile file : files) {
            file.cleanupResources(cleaner);
        }
        CdVFileSystemUtils.deleteQuietly(location);
        // With deleteLocationContainer set, the parent directory is removed as well, after the
        // location itself.
        if (deleteLocationContainer) {
            File parent = location.getParentFile();
            if (parent != null) {
                CdVFileSystemUtils.deleteQuietly(parent);
            }
        }
    }

    public int getBufferItemCountBits() {
        return configuration.getBufferItemCountBits();
    }

    public int getBufferItemCountMask() {
        return configuration.getBufferItemCountMask();
    }

    public int getBufferItemCount() {
        return configuration.getBufferItemCount();
    }

    public OlapConciseBitmapBuffer allocate() {
        OlapConciseBitmapBuffer buffer;
        synchronized (globalLOCK) {
            // Offsets count int items, not bytes, and are computed as long to avoid int overflow;
            // the post-increment makes the first buffer start at 0, and with 256-item buffers the
            // fifth call gets offset 1024.
            long offset = (long) configuration.getBufferItemCount() * allocatedBufferCount++;
            OlapConciseBitmapBufferFile file = getOrCreateFileForOffset(offset);
            buffer = file.allocate(offset);
        }
        return buffer;
    }

    private OlapConciseBitmapBufferFile getOrCreateFileForOffset(long offset) {
        // The file number is the offset's high bits: with fileItemCountBits 28 and 256-item
        // buffers, buffer number 1048576 starts at offset 268435456 and lands in file 1. Appending
        // one file at a time is enough because offsets grow by one buffer per call and the
        // configuration keeps a buffer no larger than a file.
        int fileNb = (int) (offset >> configuration.getFileItemCountBits());
        int len = files.length;
        if (fileNb >= len) {
            OlapConciseBitmapBufferFile[] nFiles = new OlapConciseBitmapBufferFile[len + 1];
            System.arraycopy(files, 0, nFiles, 0, len);
            nFiles[len] = new OlapConciseBitmapBufferFile(configuration, len);
            files = nFiles;
        }
        return files[fileNb];
    }

    public OlapConciseBitmapBufferFile getFile(int fileIndex) {
        return files[fileIndex];
    }

    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // The file count leads so restore can size its array before reading any file; the counter
        // trails the file data.
        out.writeInt(files.length);
        for (OlapConciseBitmapBufferFile file : files) {
            file.save(context, out);
        }
        out.writeInt(allocatedBufferCount);
    }

    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        int len = in.readInt();
        // Files beyond the current count are created first, each making and mapping a new data
        // file, before their contents are read; existing ones are reused in place.
        if (len > files.length) {
            OlapConciseBitmapBufferFile[] nFiles = new OlapConciseBitmapBufferFile[len];
            System.arraycopy(files, 0, nFiles, 0, files.length);
            for (int ii = files.length; ii < len; ii++) {
                nFiles[ii] = new OlapConciseBitmapBufferFile(configuration, ii);
            }
            files = nFiles;
        }
        for (int ii = 0; ii < len; ii++) {
            files[ii].restore(context, in);
        }
        this.allocatedBufferCount = in.readInt();
    }
}
