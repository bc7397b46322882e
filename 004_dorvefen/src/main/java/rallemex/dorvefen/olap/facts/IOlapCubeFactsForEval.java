package rallemex.dorvefen.olap.facts;

import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The facts of a cube as seen by the evaluation: the measure group manager of a measure and the
 * measure groups linked to a dimension.
 */
public interface IOlapCubeFactsForEval {

    /**
     * Null when the measure's group has no manager in this cube.
     */
    @Nullable
    IOlapFactMeasureGroupManagerForEval getFactManager(OlapMeasureMember measure);

    /**
     * Groups are returned by name, not as managers the way getFactManager returns them.
     */
    List<String> getLinkingMeasureGroups(OlapDimension dimension);
}
