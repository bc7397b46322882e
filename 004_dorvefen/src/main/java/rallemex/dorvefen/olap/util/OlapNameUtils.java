package rallemex.dorvefen.olap.util;

import rallemex.dorvefen.builder.model.def.IOlapBuilderNamedDef;

import java.util.List;
import java.util.StringJoiner;

/**
 * Name lists for the messages.
 */
public final class OlapNameUtils {

    private OlapNameUtils() {
    }

    /**
     * The names of the definitions, comma separated.
     */
    public static String availables(List<? extends IOlapBuilderNamedDef> defs) {
        // e.g. defs named a, b and c give "a, b, c"; an empty list gives an empty string.
        StringJoiner joiner = new StringJoiner(", ");
        for (IOlapBuilderNamedDef def : defs) {
            joiner.add(def.getName());
        }
        return joiner.toString();
    }
}
