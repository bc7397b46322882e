package rallemex.common.utils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class CdSystemUtils {

    /**
     * Must stay declared before UNMAP_SUPPORTED: static fields initialize in order, and
     * UNMAP_SUPPORTED would otherwise read null.
     */
    @Nullable
    private static final MethodHandle INVOKE_CLEANER = lookupInvokeCleaner();

    /**
     * Whether the memory mapped buffers can be released explicitly (else only by the GC).
     */
    public static final boolean UNMAP_SUPPORTED = INVOKE_CLEANER != null;

    /**
     * Can be switched off (configuration).
     */
    public static volatile boolean UNMAP_ACTIVATED = UNMAP_SUPPORTED;

    public static int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static void callGC() {
        callGC(0);
    }

    /**
     * Asks for a garbage collection, then waits a little for it to proceed.
     */
    public static void callGC(final long waitMS) {
        System.gc();
        if (waitMS > 0) {
            try {
                Thread.sleep(waitMS);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so callers still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The int value of the system property, the default value when missing or not an int.
     */
    public static int getIntProperty(final String name, final int defaultValue) {
        final String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // The value is trimmed, so " 12 " gives 12, while "12.5" or "" give the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Releases the memory of a direct (memory mapped) buffer now; the buffer must not be used
     * anymore. Does nothing when unmapping is not supported or switched off.
     */
    public static void unmap(final Logger logger, @Nullable final ByteBuffer buffer) {
        // invokeCleaner rejects buffers that are not direct, hence the isDirect check.
        if (buffer == null || !buffer.isDirect() || !UNMAP_ACTIVATED || INVOKE_CLEANER == null) {
            return;
        }
        try {
            INVOKE_CLEANER.invoke(buffer);
        } catch (Throwable ex) {
            logger.warn("[unmap] could not unmap the buffer", ex);
        }
    }

    @Nullable
    private static MethodHandle lookupInvokeCleaner() {
        try {
            final Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            final Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            final Object unsafe = theUnsafe.get(null);
            final MethodHandle handle = MethodHandles.lookup().findVirtual(unsafeClass, "invokeCleaner",
                    MethodType.methodType(void.class, ByteBuffer.class));
            // Bound to the Unsafe instance, so the handle takes the buffer only.
            return handle.bindTo(unsafe);
        } catch (Exception | LinkageError ex) {
            // Any failure, such as an absent class or access refused by the module system, just
            // disables unmapping.
            return null;
        }
    }
}
