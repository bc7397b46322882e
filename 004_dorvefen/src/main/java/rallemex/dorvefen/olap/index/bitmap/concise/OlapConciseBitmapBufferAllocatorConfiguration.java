package rallemex.dorvefen.olap.index.bitmap.concise;

import java.io.File;

/**
 * Sizes are given as powers of two so offsets split into file, page and in-page position with
 * shifts and masks.
 */
public class OlapConciseBitmapBufferAllocatorConfiguration {
    //indexFileSize is the total in item count of a file of a given index
    public static final OlapConciseBitmapBufferAllocatorConfiguration DEFAULT = new OlapConciseBitmapBufferAllocatorConfiguration(
            new File("/tmp/bmap/bs_" + System.currentTimeMillis()), // temp directory of the bitmap index buffer file
            28, // size in bits of a file (item count, indexFileSize)
            18, // size in bits of a file page (item count, indexFileBufferSize)
            8); // size in bits of a bitmap buffer (item count, indexBufferSize)

    private final File location;
    private final int fileItemCountBits;
    private final int fileItemCount;
    private final int fileBufferItemCountBits;
    private final int fileBufferItemCountMask;
    private final int fileBufferItemCount;
    private final int bufferItemCountBits;
    private final int bufferItemCountMask;
    private final int bufferItemCount;

    public OlapConciseBitmapBufferAllocatorConfiguration(File location,
                                                         int fileItemCountBits, // size in bits of a file (item count, indexFileSize)
                                                         int fileBufferItemCountBits, // size in bits of a file page (item count, indexFileBufferSize)
                                                         int bufferItemCountBits) { // size in bits of a bitmap buffer (item count, indexBufferSize)
        // Ordering file >= page >= buffer guarantees a buffer never spans two pages and a page
        // never spans two files.
        if (fileItemCountBits < fileBufferItemCountBits) {
            throw new RuntimeException("configuration error: indexFileSize (" + fileItemCountBits + ") must be greater or equals to indexFileBufferSize (" + fileBufferItemCountBits + ")");
        }
        if (fileBufferItemCountBits < bufferItemCountBits) {
            throw new RuntimeException("configuration error: indexFileBufferSize (" + fileBufferItemCountBits + ") must be greater or equals to indexBufferSize (" + bufferItemCountBits + ")");
        }
        this.location = location;
        this.fileItemCountBits = fileItemCountBits;
        // Items are ints, so 28 bits gives 2^28 items, 1 GiB per file; bits of 31 or more overflow
        // these int sizes.
        this.fileItemCount = 1 << fileItemCountBits;
        this.fileBufferItemCountBits = fileBufferItemCountBits;
        // With 18 bits the mask is 262143, keeping the position inside a 1 MiB page.
        this.fileBufferItemCountMask = (1 << fileBufferItemCountBits) - 1;
        this.fileBufferItemCount = 1 << fileBufferItemCountBits;
        this.bufferItemCountBits = bufferItemCountBits;
        this.bufferItemCountMask = (1 << bufferItemCountBits) - 1;
        this.bufferItemCount = 1 << bufferItemCountBits;
    }

    public File getLocation() {
        return location;
    }

    public int getFileItemCountBits() {
        return fileItemCountBits;
    }

    public int getFileItemCount() {
        return fileItemCount;
    }

    public int getFileBufferItemCountBits() {
        return fileBufferItemCountBits;
    }

    public int getFileBufferItemCountMask() {
        return fileBufferItemCountMask;
    }

    public int getFileBufferItemCount() {
        return fileBufferItemCount;
    }

    public int getBufferItemCountBits() {
        return bufferItemCountBits;
    }

    public int getBufferItemCountMask() {
        return bufferItemCountMask;
    }

    public int getBufferItemCount() {
        return bufferItemCount;
    }
}
