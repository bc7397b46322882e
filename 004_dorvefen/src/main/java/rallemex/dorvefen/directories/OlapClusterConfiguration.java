package rallemex.dorvefen.directories;

import java.io.Serializable;

/**
 * Whether the server runs as a node of a cluster (shared repositories then need cluster-safe
 * access).
 */
public class OlapClusterConfiguration implements Serializable {
    private static final long serialVersionUID = -5318842935611373815L;

    /**
     * Fixed at construction; nothing here changes it.
     */
    private final boolean inCluster;

    public OlapClusterConfiguration(boolean inCluster) {
        this.inCluster = inCluster;
    }

    public boolean isInCluster() {
        return inCluster;
    }
}
