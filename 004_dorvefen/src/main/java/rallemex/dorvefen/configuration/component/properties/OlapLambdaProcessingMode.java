package rallemex.dorvefen.configuration.component.properties;

import java.util.ArrayList;
import java.util.List;

/**
 * The lambda processing options, a mask of flags written as "SET_CALC | PARALLEL_AXIS".
 */
public class OlapLambdaProcessingMode {

    public static final int SET_CALC = 1;
    public static final int PARALLEL_AXIS = 2;

    private static final String[] NAMES = {"SET_CALC", "PARALLEL_AXIS"};

    private final int mask;

    /**
     * Flags are OR-ed together; bits not listed in NAMES are kept, but toString leaves them out.
     */
    public OlapLambdaProcessingMode(int... flags) {
        int value = 0;
        for (int flag : flags) {
            value |= flag;
        }
        this.mask = value;
    }

    public OlapLambdaProcessingMode(OlapLambdaProcessingMode other) {
        this.mask = other.mask;
    }

    /**
     * Parses flag names separated by '|' (case insensitive); an empty text gives no flag.
     */
    public OlapLambdaProcessingMode(String value) {
        int value_ = 0;
        // e.g. "set_calc | PARALLEL_AXIS" gives 3, and " | " gives 0.
        for (String part : value.split("\\|")) {
            final String name = part.trim();
            if (name.isEmpty()) {
                continue;
            }
            boolean found = false;
            for (int ii = 0; ii < NAMES.length; ii++) {
                if (NAMES[ii].equalsIgnoreCase(name)) {
                    // A name's bit is 1 << its index, so NAMES must stay in the order of the
                    // constants: SET_CALC=1, PARALLEL_AXIS=2.
                    value_ |= 1 << ii;
                    found = true;
                }
            }
            if (!found) {
                throw new IllegalArgumentException("unknown lambda processing mode [" + name + "]");
            }
        }
        this.mask = value_;
    }

    public boolean has(int flag) {
        // True only if every bit of flag is set; has(0) is always true.
        return (mask & flag) == flag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OlapLambdaProcessingMode && ((OlapLambdaProcessingMode) o).mask == mask;
    }

    @Override
    public int hashCode() {
        return mask;
    }

    @Override
    public String toString() {
        final List<String> names = new ArrayList<>();
        for (int ii = 0; ii < NAMES.length; ii++) {
            if ((mask & (1 << ii)) != 0) {
                names.add(NAMES[ii]);
            }
        }
        return String.join(" | ", names);
    }
}
