package rallemex.dorvefen.olap.eval.set;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * OlapSetInfo with the dimensionality given as the unique names of the hierarchies.
 */
public class OlapSetInfoEx {
    public final String name;
    @Nullable
    public final List<String> dimensionality;
    @Nullable
    public final Long estimatedSize;

    /**
     * The list is kept as passed, so later changes by the caller show through.
     */
    public OlapSetInfoEx(String name, @Nullable List<String> dimensionality, @Nullable Long estimatedSize) {
        this.name = name;
        this.dimensionality = dimensionality;
        this.estimatedSize = estimatedSize;
    }
}
