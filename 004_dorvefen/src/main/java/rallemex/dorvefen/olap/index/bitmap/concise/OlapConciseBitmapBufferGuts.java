/*
 * Stores one concise bitmap's word array in fixed-size buffers taken from a shared allocator,
 * addressing word n as position n & mask of buffer n >> bits. The first three words of buffer 0
 * hold the header: last word array position, last bit position and cardinality. Buffers are added
 * by ensureCapacity and never released here, so trimToSize reports no change. An instance starts
 * from the allocator alone with one buffer, from an int array copied in, or from a backup stream
 * whose buffers are taken as they are.
 */
package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapConciseBitmapBufferGuts extends OlapConciseBitmapGuts {
    /**
     * Cached in a static field on the first sizeOf call and shared by every instance.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private final OlapConciseBitmapBufferAllocator allocator;
    private final int bufferItemCountBits;
    private final int bufferItemCountMask;
    private OlapConciseBitmapBuffer[] buffers;

    public OlapConciseBitmapBufferGuts(OlapConciseBitmapBufferAllocator allocator) {
        this(allocator, null, -1);
    }

    public OlapConciseBitmapBufferGuts(OlapConciseBitmapBufferAllocator allocator, @Nullable int[] words, int length) {
        this.allocator = allocator;
        this.bufferItemCountBits = allocator.getBufferItemCountBits();
        this.bufferItemCountMask = allocator.getBufferItemCountMask();
        if (words == null) {
            OlapConciseBitmapBuffer buffer = allocator.allocate();
            this.buffers = new OlapConciseBitmapBuffer[1];
            this.buffers[0] = buffer;
            // the first buffer must hold the header words and at least one data word
            if (allocator.getBufferItemCount() < 4) {
                throw new RuntimeException("configuration error: unexpected index buffer size (" + allocator.getBufferItemCount() + ")");
            }
            this.setLastBitPos(-1);
            this.setCardinality(-1);
        } else {
            // Starting from an empty array lets initFrom's ensureCapacity allocate exactly the
            // buffers needed for length words.
            this.buffers = new OlapConciseBitmapBuffer[0];
            initFrom(words, length);
        }
    }

    private OlapConciseBitmapBufferGuts(OlapConciseBitmapBufferAllocator allocator, OlapConciseBitmapBuffer[] buffers) {
        this.allocator = allocator;
        this.bufferItemCountBits = allocator.getBufferItemCountBits();
        this.bufferItemCountMask = allocator.getBufferItemCountMask();
        this.buffers = buffers;
    }

    @Override
    public OlapConciseBitmapBufferGuts duplicate() {
        OlapConciseBitmapBufferGuts guts = new OlapConciseBitmapBufferGuts(allocator);
        // Copies every effective word, header words included, growing the copy by one buffer each
        // time ww crosses a buffer boundary, so the copy takes its own space from the allocator.
        int len = getEffectiveWordLength();
        int word;
        for (int ww = 0; ww < len; ww++) {
            word = getWord(ww);
            guts.ensureCapacity(ww);
            guts.setWord(ww, word);
        }
        return guts;
    }

    private void initFrom(int[] words, int length) {
        int bufferSize = allocator.getBufferItemCount();
        // Capacity for index length - 1 covers all length words: length 600 with 256-item buffers
        // needs 3 buffers and copies 256, 256 and 88 words. Length 0 gives -1 >> bits = -1, so no
        // buffer is allocated and the loop does nothing.
        ensureCapacity(length - 1);
        int pos = 0;
        for (int buf = 0; buf < buffers.length; buf++) {
            OlapConciseBitmapBuffer buffer = buffers[buf];
            int len = Math.min(bufferSize, length - pos);
            buffer.putInts(0, words, pos, len);
            pos += bufferSize;
        }
    }

    public OlapConciseBitmapBuffer[] getBuffers() {
        return buffers;
    }

    @Override
    public long sizeOf() {
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = (CdRamUsageEstimator.shallowSizeOf(this)));
        if (buffers != null) {
            size += CdRamUsageEstimator.shallowSizeOf(buffers);
            for (OlapConciseBitmapBuffer buffer : buffers) {
                size += buffer.sizeOf();
            }
        }
        return size;
    }

    @Override
    public long getFilesSize() {
        // Bytes reserved in files: each buffer takes 4 << bufferItemCountBits bytes, 1024 for 8
        // bits, so 3 buffers report 3072.
        long size = buffers.length * (1 << (2 + bufferItemCountBits));
        return size;
    }

    @Override
    public long getFilesLostSize() {
        long fileSizeB = getFilesSize();
        // The used part is counted as lastWordArrayPos ints, and the rest of the reserved bytes is
        // reported as lost.
        long bitmapSizeB = getLastWordArrayPos() * 4;

        long size = fileSizeB - bitmapSizeB;
        return size;
    }

    @Override
    public boolean trimToSize() {
        return false;
    }

    @Override
    public boolean hasWords() {
        // A null or empty array, as after initFrom with length 0, or a null first slot means no
        // header can be read.
        return buffers != null && buffers.length > 0 && buffers[0] != null;
    }

    @Override
    public boolean ensureCapacity(int minCapacity) {
        // Buffers needed to reach index minCapacity: index 600 with 8 bits needs 1 + 2 = 3.
        // Returns true only when buffers were added.
        int bufferCount = 1 + (minCapacity >> bufferItemCountBits);
        if (buffers.length < bufferCount) {
            int prevLength = buffers.length;
            OlapConciseBitmapBuffer[] nBuffers = new OlapConciseBitmapBuffer[bufferCount];
            System.arraycopy(buffers, 0, nBuffers, 0, buffers.length);
            // New buffers come from the shared allocator in order, after the existing ones, which
            // keep their positions.
            for (int ii = prevLength; ii < bufferCount; ii++) {
                //ensure existance
                OlapConciseBitmapBuffer buffer = allocator.allocate();
                nBuffers[ii] = buffer;
            }
            this.buffers = nBuffers;
            return true;
        }
        return false;
    }

    @Override
    public int getWord(int offset) {
        // Word 600 with 8 bits is position 88 of buffer 2; that buffer must already exist through
        // ensureCapacity.
        int pos = offset & bufferItemCountMask;
        int page = offset >> bufferItemCountBits;
        OlapConciseBitmapBuffer buffer = buffers[page];
        return buffer.getInt(pos);
    }

    @Override
    public void setWord(int offset, int val) {
        int pos = offset & bufferItemCountMask;
        int page = offset >> bufferItemCountBits;
        OlapConciseBitmapBuffer buffer = buffers[page];
        buffer.putInt(pos, val);
    }

    @Override
    public void addWord(int offset, int val) {
        int pos = offset & bufferItemCountMask;
        int page = offset >> bufferItemCountBits;
        OlapConciseBitmapBuffer buffer = buffers[page];
        // The sum wraps on int overflow, as plain int addition does.
        buffer.putInt(pos, buffer.getInt(pos) + val);
    }

    @Override
    public void andWord(int offset, int val) {
        int pos = offset & bufferItemCountMask;
        int page = offset >> bufferItemCountBits;
        OlapConciseBitmapBuffer buffer = buffers[page];
        buffer.putInt(pos, buffer.getInt(pos) & val);
    }

    @Override
    public void orWord(int offset, int val) {
        int pos = offset & bufferItemCountMask;
        int page = offset >> bufferItemCountBits;
        OlapConciseBitmapBuffer buffer = buffers[page];
        buffer.putInt(pos, buffer.getInt(pos) | val);
    }

    @Override
    public int getLastWordArrayPos() {
        // Header word 0 of buffer 0 holds the last word array position.
        OlapConciseBitmapBuffer buffer = buffers[0];
        return buffer.getInt(0);
    }

    @Override
    public void setLastWordArrayPos(int val) {
        OlapConciseBitmapBuffer buffer = buffers[0];
        buffer.putInt(0, val);
    }

    @Override
    public int getLastBitPos() {
        OlapConciseBitmapBuffer buffer = buffers[0];
        return buffer.getInt(1);
    }

    @Override
    public void setLastBitPos(int val) {
        OlapConciseBitmapBuffer buffer = buffers[0];
        buffer.putInt(1, val);
    }

    @Override
    public int getCardinality() {
        // Unlike the other header accessors, cardinality allows null buffers: the read returns -1
        // and the write is dropped.
        return buffers == null ? -1 : buffers[0].getInt(2);
    }

    @Override
    public void setCardinality(int val) {
        if (buffers != null) {
            buffers[0].putInt(2, val);
        }
    }

    @Override
    public boolean isSameBitmap(OlapConciseBitmapGuts other) {
        // Identity only: two instances holding equal words still count as different bitmaps.
        return this == other;
    }

    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // The buffer count leads so restore can size its array; each buffer then writes its own
        // data.
        out.writeInt(buffers.length);
        for (OlapConciseBitmapBuffer buffer : buffers) {
            buffer.save(out);
        }
    }

    public static OlapConciseBitmapBufferGuts restore(S_BackupInputStream in, OlapConciseBitmapBufferAllocator allocator) throws IOException {
        int bufferCount = in.readInt();
        OlapConciseBitmapBuffer[] buffers = new OlapConciseBitmapBuffer[bufferCount];
        for (int ii = 0; ii < buffers.length; ii++) {
            buffers[ii] = OlapConciseBitmapBuffer.restore(in, allocator);
        }
        // The private constructor takes the restored buffers as they are, so the header words come
        // from the stream rather than being set here.
        return new OlapConciseBitmapBufferGuts(allocator, buffers);
    }
}
