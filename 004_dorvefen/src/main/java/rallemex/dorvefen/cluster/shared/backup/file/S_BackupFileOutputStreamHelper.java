/*
 * Builds sibling names by appending a dot and a number, so "backup.dat" with suffix 2 becomes
 * "backup.dat.2" in the same parent directory.
 */
package rallemex.dorvefen.cluster.shared.backup.file;

import java.io.File;

public abstract class S_BackupFileOutputStreamHelper {

    public static String newFileName( final String filename, final int suffix ) {
        return filename + "." + suffix;
    }

    public static File newFile( final File file, final int suffix ) {
        String newFileName = newFileName( file.getName(), suffix );
        return new File( file.getParentFile(), newFileName );
    }

}
