package rallemex.common.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * The memory of the machine (-1 when the JVM does not tell it).
 */
public abstract class CdOperatingSystemUtils {

    /**
     * Sizes in bytes. Every method here gives -1 when the JVM offers no com.sun.management bean,
     * so callers must handle that value.
     */
    public static long getTotalPhysicalMemorySize() {
        final OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        return bean instanceof com.sun.management.OperatingSystemMXBean ? ((com.sun.management.OperatingSystemMXBean) bean).getTotalMemorySize() : -1;
    }

    public static long getFreePhysicalMemorySize() {
        final OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        return bean instanceof com.sun.management.OperatingSystemMXBean ? ((com.sun.management.OperatingSystemMXBean) bean).getFreeMemorySize() : -1;
    }

    public static long getTotalSwapSpaceSize() {
        final OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        return bean instanceof com.sun.management.OperatingSystemMXBean ? ((com.sun.management.OperatingSystemMXBean) bean).getTotalSwapSpaceSize() : -1;
    }

    public static long getFreeSwapSpaceSize() {
        final OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        return bean instanceof com.sun.management.OperatingSystemMXBean ? ((com.sun.management.OperatingSystemMXBean) bean).getFreeSwapSpaceSize() : -1;
    }
}
