package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;

import java.io.IOException;
import java.nio.IntBuffer;

/**
 * A fixed size slice of words of a (memory-mapped) buffer file, starting at an offset of one of
 * the file's int buffers.
 */
public class OlapConciseBitmapBuffer {

    /**
     * -1 until the first sizeOf; after that the value is shared by every instance.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private final OlapConciseBitmapBufferFile file;
    private final int bufferNb;
    private final IntBuffer buffer;
    private final int bufferOffset;

    public OlapConciseBitmapBuffer(OlapConciseBitmapBufferFile file, int bufferNb, IntBuffer buffer, int bufferOffset) {
        this.file = file;
        this.bufferNb = bufferNb;
        this.buffer = buffer;
        this.bufferOffset = bufferOffset;
    }

    public int getInt(int pos) {
        // Positions are relative to bufferOffset, the start of this slice.
        return buffer.get(bufferOffset + pos);
    }

    public void putInt(int pos, int val) {
        buffer.put(bufferOffset + pos, val);
    }

    public void putInts(int pos, int[] src, int srcPos, int len) {
        for (int ii = 0; ii < len; ii++) {
            buffer.put(bufferOffset + pos + ii, src[srcPos + ii]);
        }
    }

    /**
     * The heap used; the words themselves are in the mapped file.
     */
    public long sizeOf() {
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    /**
     * Only where the buffer is; the words are saved with the files.
     */
    public void save(S_BackupOutputStream out) throws IOException {
        // The field order must match restore.
        out.writeInt(file.getFileIndex());
        out.writeInt(bufferNb);
        out.writeInt(bufferOffset);
    }

    /**
     * The files of the allocator must have been restored first.
     */
    public static OlapConciseBitmapBuffer restore(S_BackupInputStream in, OlapConciseBitmapBufferAllocator allocator) throws IOException {
        int fileIndex = in.readInt();
        int bufferNb = in.readInt();
        int bufferOffset = in.readInt();
        // The files must already be restored, since the int buffer is looked up in them.
        OlapConciseBitmapBufferFile file = allocator.getFile(fileIndex);
        return new OlapConciseBitmapBuffer(file, bufferNb, file.getIntBuffer(bufferNb), bufferOffset);
    }
}
