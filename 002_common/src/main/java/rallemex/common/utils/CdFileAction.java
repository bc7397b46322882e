/*
 * Callback invoked with one file, returning a boolean to its caller.
 */
package rallemex.common.utils;

import java.io.File;

public interface CdFileAction {
    boolean onFile(File file);
}
