package rallemex.dorvefen.builder.model.impl;

import rallemex.dorvefen.builder.model.def.IOlapBuilderNamedDef;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers on lists of named definitions.
 */
public final class OlapBuilderNamedDefinitionHelper {

    private OlapBuilderNamedDefinitionHelper() {
    }

    /**
     * Reorders the definitions following the given names; definitions whose name is not given keep
     * their relative order after the named ones. Returns whether the order changed.
     */
    public static <T extends IOlapBuilderNamedDef> boolean order(@Nullable List<T> definitions, List<String> orderedNames) {
        if (definitions == null || definitions.isEmpty()) {
            return false;
        }
        List<T> ordered = new ArrayList<>(definitions.size());
        for (String name : orderedNames) {
            for (T definition : definitions) {
                // Takes the first definition with that name that is not taken yet, so a repeated
                // name picks the next duplicate. Names with no definition are skipped.
                if (name.equals(definition.getName()) && !ordered.contains(definition)) {
                    ordered.add(definition);
                    break;
                }
            }
        }
        for (T definition : definitions) {
            if (!ordered.contains(definition)) {
                ordered.add(definition);
            }
        }
        // For example, [a, b, c] with names [c, a] becomes [c, a, b] and returns true, while names
        // [a, b] change nothing and return false.
        if (ordered.equals(definitions)) {
            return false;
        }
        // Rewrites the given list in place, so the list must be modifiable.
        definitions.clear();
        definitions.addAll(ordered);
        return true;
    }
}
