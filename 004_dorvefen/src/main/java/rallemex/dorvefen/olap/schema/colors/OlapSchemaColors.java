package rallemex.dorvefen.olap.schema.colors;

import rallemex.dorvefen.olap.entity.result.model.IMember;

import org.jetbrains.annotations.Nullable;

/**
 * The colors of the members of a schema, read from a table (color, name, level, hierarchy,
 * dimension, unique name).
 */
public abstract class OlapSchemaColors {

    /**
     * Called before the first addColor of a table read.
     */
    public abstract void onProcessingStarted();

    /**
     * One row of the colors table. Any field may be null, so implementations must accept nulls.
     */
    public abstract void addColor(@Nullable Comparable color,
                                  @Nullable Comparable name,
                                  @Nullable Comparable level,
                                  @Nullable Comparable hierarchy,
                                  @Nullable Comparable dimension,
                                  @Nullable Comparable uniqueName);

    /**
     * Called once every row of the table has been added.
     */
    public abstract void onProcessingDone();

    /**
     * The color of the member, null when none is defined.
     */
    @Nullable
    public abstract String getColor(IMember member);
}
