package rallemex.dorvefen.olap.schema.colors;

import rallemex.dorvefen.olap.entity.result.model.IMember;

import org.jetbrains.annotations.Nullable;

/**
 * The colors of a schema without colors definition: no member has a color.
 */
public class OlapEmptySchemaColors extends OlapSchemaColors {

    /**
     * Nothing to prepare or store: every call is ignored, so feeding a colors table to this class
     * has no effect.
     */
    @Override
    public void onProcessingStarted() {
    }

    @Override
    public void addColor(@Nullable Comparable color, @Nullable Comparable name, @Nullable Comparable level,
                         @Nullable Comparable hierarchy, @Nullable Comparable dimension, @Nullable Comparable uniqueName) {
    }

    @Override
    public void onProcessingDone() {
    }

    /**
     * Always null, whatever the member.
     */
    @Nullable
    @Override
    public String getColor(IMember member) {
        return null;
    }
}
