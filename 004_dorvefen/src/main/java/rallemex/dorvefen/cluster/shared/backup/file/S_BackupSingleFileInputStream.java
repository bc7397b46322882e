/*
 * Adds nothing to S_BackupFileInputStream; it only passes the file to the parent constructor.
 */
package rallemex.dorvefen.cluster.shared.backup.file;

import java.io.File;
import java.io.IOException;

public class S_BackupSingleFileInputStream extends S_BackupFileInputStream {

    public S_BackupSingleFileInputStream( File file ) throws IOException {
        super( file );
    }

}
