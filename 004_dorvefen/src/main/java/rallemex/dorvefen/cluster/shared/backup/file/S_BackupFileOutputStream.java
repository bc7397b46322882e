/*
 * Wraps a FileOutputStream and counts in sizeB every byte written through it. The static create
 * picks the concrete writer: a single unbounded file, or a chain of files with a per-file cap. All
 * writes go to the current stream, while sync flushes and then forces the descriptor's data to the
 * storage device.
 */
package rallemex.dorvefen.cluster.shared.backup.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class S_BackupFileOutputStream extends OutputStream {

    protected File              file;
    protected FileOutputStream  stream;
    /**
     * Running total over the whole life of the stream; subclasses that switch files keep adding to
     * it rather than resetting it.
     */
    protected long              sizeB;

    public S_BackupFileOutputStream( File file ) throws IOException {
        this.file  = file;
        stream = new FileOutputStream( file );
        sizeB = 0;
    }

    public static S_BackupFileOutputStream create( File file, long maxSizeB ) throws IOException {
        // -1 selects the single-file writer; any other value is passed on as the per-file byte
        // cap.
        if( maxSizeB == -1 ) {
            return new S_BackupSingleFileOutputStream( file );
        }
        return new S_BackupMultiFileOutputStream( file, maxSizeB );
    }

    public long getSizeB() {
        return sizeB;
    }

    @Override
    @SuppressWarnings( "MagicNumber" )
    public void write( int b ) throws IOException {
        stream.write( b );
        sizeB++;
    }

    @Override
    public void write( byte[] b, int off, int len ) throws IOException {
        stream.write( b, off, len );
        sizeB += len;
    }

    @SuppressWarnings( "TypeMayBeWeakened" )
    @Override
    public void write( byte[] b ) throws IOException {
        // Delegates to the three-argument overload, so a subclass override of that method also
        // sees whole-array writes.
        write( b, 0, b.length );
    }

    @Override
    public void flush() throws IOException {
        stream.flush();
    }

    public void sync() throws IOException {
        // Flushing first hands any buffered bytes to the descriptor before getFD().sync() asks the
        // OS to write them to the device.
        stream.flush();
        stream.getFD().sync();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

}
