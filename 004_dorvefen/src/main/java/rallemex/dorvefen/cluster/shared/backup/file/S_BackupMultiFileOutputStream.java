/*
 * Spreads output over a chain of files, each holding at most localMaxSizeB bytes: the given file
 * first, then siblings suffixed 1, 2, and so on. A write that would overflow the current file is
 * split: the part that fits goes to the current stream, addFile opens the next file, and the rest
 * goes there. Every stream stays open in allStreams, so flush, sync and close act on all files,
 * while the inherited sizeB counts the total.
 */
package rallemex.dorvefen.cluster.shared.backup.file;

import rallemex.common.utils.CdSizeUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class S_BackupMultiFileOutputStream extends S_BackupFileOutputStream {

    private final File                      file_;
    private final List<File>                allFiles = new ArrayList<>();
    private final List<FileOutputStream>    allStreams = new ArrayList<>();

    private final long                      localMaxSizeB;
    private long                            localSizeB;

    public S_BackupMultiFileOutputStream( File file, long maxSizeB ) throws IOException {
        super( file );
        file_ = file;

        allFiles.add( this.file );
        allStreams.add( stream );

        localMaxSizeB = maxSizeB;
        localSizeB = 0;
    }

    private void addFile() throws IOException {
        // The suffix is the current file count, so the second file gets ".1" and the third ".2".
        File newFile = S_BackupFileOutputStreamHelper.newFile( file_, allFiles.size() );
        OlapLoggers.BACKUP.debug( "[backup] adding a new file [" + file.getName() + "] [" + newFile.getName() + "] [" + CdSizeUtils.format( localMaxSizeB ) + "]" );

        // The old stream is flushed but not closed; it stays in allStreams until close().
        stream.flush();

        file = newFile;
        stream = new FileOutputStream( file );
        allFiles.add( file );
        allStreams.add( stream );

        // Only the per-file counter resets; the inherited sizeB keeps the total.
        localSizeB = 0;
    }

    @Override
    @SuppressWarnings( "MagicNumber" )
    public void write( int b ) throws IOException {
        if( localSizeB + 1 <= localMaxSizeB ) {
            super.write( b );
            localSizeB++;
            return;
        }

        addFile();
        // After addFile localSizeB is 0, so the retry takes the first branch whenever the cap is
        // at least 1.
        write( b );
    }

    @SuppressWarnings( "MagicNumber" )
    @Override
    public void write( byte[] b, int off, int len ) throws IOException {
        if( localSizeB + len <= localMaxSizeB ) {
            super.write( b, off, len );
            localSizeB += len;
            return;
        }

        // Example: with a cap of 100, localSizeB 90 and len 25, 10 bytes go to the current file
        // and 15 to the new one; a remainder still over the cap is split again by the recursion.
        // remaining is below len, so the int cast cannot overflow.
        int remaining = (int) ( localMaxSizeB - localSizeB );
        write( b, off, remaining );
        addFile();
        write( b, off + remaining, len - remaining );
    }

    @SuppressWarnings( "TypeMayBeWeakened" )
    @Override
    public void write( byte[] b ) throws IOException {
        write( b, 0, b.length );
    }

    @Override
    public void flush() throws IOException {
        for ( FileOutputStream stream : allStreams ) {
            stream.flush();
        }
    }

    @Override
    public void sync() throws IOException {
        for ( FileOutputStream stream : allStreams ) {
            stream.flush();
            stream.getFD().sync();
        }
    }

    @Override
    public void close() throws IOException {
        for ( FileOutputStream stream : allStreams ) {
            stream.close();
        }
    }

}
