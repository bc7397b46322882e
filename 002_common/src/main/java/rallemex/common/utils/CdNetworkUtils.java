package rallemex.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class CdNetworkUtils {

    /**
     * The name of this host, "localhost" when it cannot be resolved.
     */
    public static String getHostname() {
        try {
            // May be slow when name lookup is slow; only an unresolvable host falls back to
            // localhost.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            return "localhost";
        }
    }
}
