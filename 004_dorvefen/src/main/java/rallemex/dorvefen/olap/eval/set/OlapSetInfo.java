package rallemex.dorvefen.olap.eval.set;

import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

/**
 * What is known about an evaluated named set: its name, its dimensionality (null when unknown,
 * e.g. empty set) and its estimated size (null when unknown).
 */
public class OlapSetInfo {
    public final String name;
    @Nullable
    public final OlapTupleDimensionality dimensionality;
    @Nullable
    public final Long estimatedSize;

    /**
     * Values are stored as given; OlapSetEvaluation fills them from the set's dimensionality and
     * fastEstimatedSize.
     */
    public OlapSetInfo(String name, @Nullable OlapTupleDimensionality dimensionality, @Nullable Long estimatedSize) {
        this.name = name;
        this.dimensionality = dimensionality;
        this.estimatedSize = estimatedSize;
    }
}
