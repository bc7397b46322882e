package rallemex.common.system;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The memory layout of the running JVM (sizes of references, headers, alignment) used to estimate
 * the RAM usage of objects.
 */
public abstract class CdVirtualMachine {

    public static final String JVM_INFO_STRING = System.getProperty("java.vm.vendor") + " " + System.getProperty("java.vm.name")
            + " " + System.getProperty("java.vm.version");
    public static final String JAVA_INFO_STRING = System.getProperty("java.vendor") + " " + System.getProperty("java.version");

    public static final int NUM_BYTES_OBJECT_REF;
    public static final int NUM_BYTES_OBJECT_HEADER;
    public static final int NUM_BYTES_ARRAY_HEADER;
    public static final int NUM_BYTES_OBJECT_ALIGNMENT;

    public static final Map<Class<?>, Integer> PRIMITIVE_SIZES;

    public static final int INTEGER_CACHE_MIN_VALUE = -128;
    public static final int INTEGER_CACHE_MAX_VALUE;
    public static final long LONG_CACHE_MIN_VALUE = -128;
    public static final long LONG_CACHE_MAX_VALUE = 127;

    /**
     * Unsafe#objectFieldOffset when usable (before Java 23, where it is deprecated for removal),
     * else null: the field sizes are then added.
     */
    @Nullable
    public static final Method OBJECT_FIELD_OFFSET_METHOD;
    @Nullable
    public static final Object THE_UNSAFE;

    private static final boolean HOTSPOT_OPTIONS_READ;

    static {
        // Identity keys are enough, because each primitive class has a single Class object.
        final Map<Class<?>, Integer> sizes = new IdentityHashMap<>();
        sizes.put(boolean.class, 1);
        sizes.put(byte.class, 1);
        sizes.put(char.class, 2);
        sizes.put(short.class, 2);
        sizes.put(int.class, 4);
        sizes.put(float.class, 4);
        sizes.put(double.class, 8);
        sizes.put(long.class, 8);
        PRIMITIVE_SIZES = Collections.unmodifiableMap(sizes);

        // os.arch is the fallback when sun.arch.data.model is absent, e.g. "amd64" and "aarch64"
        // both count as 64 bits.
        final boolean is64Bit = "64".equals(System.getProperty("sun.arch.data.model")) || System.getProperty("os.arch", "").contains("64");
        boolean compressedOops = false;
        boolean compressedClassPointers = false;
        int alignment = 8;
        boolean read = false;
        try {
            final Class<?> beanClass = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            // The raw cast is needed because the bean class is only known through reflection here.
            final Object bean = ManagementFactory.getPlatformMXBean((Class) beanClass);
            final Method getVMOption = beanClass.getMethod("getVMOption", String.class);
            compressedOops = Boolean.parseBoolean(optionValue(getVMOption, bean, "UseCompressedOops"));
            compressedClassPointers = Boolean.parseBoolean(optionValue(getVMOption, bean, "UseCompressedClassPointers"));
            // The options are read in order. If any read fails, the catch resets both flags, and
            // alignment stays 8 unless its own read succeeded.
            alignment = Integer.parseInt(optionValue(getVMOption, bean, "ObjectAlignmentInBytes"));
            read = true;
        } catch (Exception | LinkageError ignored) {
            // not a HotSpot JVM: the defaults of a 64 bits JVM with compressed references are kept
            compressedOops = is64Bit;
            compressedClassPointers = is64Bit;
        }
        HOTSPOT_OPTIONS_READ = read;
        if (is64Bit) {
            NUM_BYTES_OBJECT_REF = compressedOops ? 4 : 8;
            NUM_BYTES_OBJECT_HEADER = compressedClassPointers ? 12 : 16;
            // The extra 4 bytes hold the array length, e.g. headers of 12 and 16 bytes with
            // compressed class pointers, and 16 and 20 without.
            NUM_BYTES_ARRAY_HEADER = NUM_BYTES_OBJECT_HEADER + 4;
        } else {
            NUM_BYTES_OBJECT_REF = 4;
            NUM_BYTES_OBJECT_HEADER = 8;
            NUM_BYTES_ARRAY_HEADER = 12;
        }
        NUM_BYTES_OBJECT_ALIGNMENT = alignment;

        int integerCacheMax = 127;
        try {
            final String high = System.getProperty("java.lang.Integer.IntegerCache.high");
            if (high != null) {
                // The cache upper bound is never below 127. A value that does not parse leaves
                // 127.
                integerCacheMax = Math.max(127, Integer.parseInt(high));
            }
        } catch (NumberFormatException ignored) {
            // default
        }
        INTEGER_CACHE_MAX_VALUE = integerCacheMax;

        Object unsafe = null;
        Method offsetMethod = null;
        // Feature 23 and later never try Unsafe, so both fields stay null.
        if (Runtime.version().feature() < 23) {
            try {
                final Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                final Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
                // A refused access, such as InaccessibleObjectException, is a RuntimeException and
                // falls into the catch, leaving both fields null.
                theUnsafe.setAccessible(true);
                unsafe = theUnsafe.get(null);
                offsetMethod = unsafeClass.getMethod("objectFieldOffset", Field.class);
            } catch (Exception | LinkageError ignored) {
                unsafe = null;
                offsetMethod = null;
            }
        }
        THE_UNSAFE = unsafe;
        OBJECT_FIELD_OFFSET_METHOD = offsetMethod;
    }

    private static String optionValue(final Method getVMOption, final Object bean, final String name) throws Exception {
        final Object option = getVMOption.invoke(bean, name);
        // An unknown option makes getVMOption throw, which sends the caller to its defaults.
        return String.valueOf(option.getClass().getMethod("getValue").invoke(option));
    }

    /**
     * True when the memory layout has been read from the JVM (HotSpot) rather than assumed.
     */
    public static boolean isSupportedJVM() {
        return HOTSPOT_OPTIONS_READ;
    }
}
