/*
 * Writes to one file with no size cap; create returns it when maxSizeB is -1.
 */
package rallemex.dorvefen.cluster.shared.backup.file;

import java.io.File;
import java.io.IOException;

public class S_BackupSingleFileOutputStream extends S_BackupFileOutputStream {

    public S_BackupSingleFileOutputStream( File file ) throws IOException {
        super( file );
    }

}
