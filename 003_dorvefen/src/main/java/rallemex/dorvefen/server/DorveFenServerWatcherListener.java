package rallemex.dorvefen.server;

import java.io.File;

/**
 * Told by the server watcher when the license file changed.
 */
public interface DorveFenServerWatcherListener {

    /**
     * Called with the file that changed.
     */
    void onLixChange(File file);
}
