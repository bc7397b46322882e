package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.enums.OlapPartitioningType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Cluster-side definition of a measure group: its measures in definition order, its partitioning
 * and the base hierarchies whose members are kept per fact row (reverse index).
 */
public class S_MeasureGroupDef {
    private final S_MeasureGroupRef ref;
    private final String cubeName;
    private final String name;
    private final String measureGroupName;
    private final OlapPartitioningType partitionType;
    private final Set<S_HierarchyDef> baseHierarchiesWithReverseIndex;
    /**
     * A measure's definition index is its position in this list.
     */
    private final List<S_MeasureDef> measures = new ArrayList<>();

    public S_MeasureGroupDef(S_MeasureGroupRef ref, String cubeName, String name, String measureGroupName,
                             OlapPartitioningType partitionType, Set<S_HierarchyDef> baseHierarchiesWithReverseIndex) {
        // The ref is bound before the remaining fields are assigned, so they are still unset
        // during setReferenced.
        this.ref = ref;
        // Binds the ref to this definition so lookups through the ref skip the cube's map.
        this.ref.setReferenced(this);
        this.cubeName = cubeName;
        this.name = name;
        this.measureGroupName = measureGroupName;
        this.partitionType = partitionType;
        this.baseHierarchiesWithReverseIndex = baseHierarchiesWithReverseIndex;
    }

    public S_MeasureGroupRef getRef() {
        return ref;
    }

    public String getCubeName() {
        return cubeName;
    }

    public String getName() {
        return name;
    }

    public String getMeasureGroupName() {
        return measureGroupName;
    }

    public OlapPartitioningType getPartitionType() {
        return partitionType;
    }

    public Set<S_HierarchyDef> getBaseHierarchiesWithReverseIndex() {
        return baseHierarchiesWithReverseIndex;
    }

    public void addMeasure(S_MeasureDef measure) {
        // The measure's position is its definition index, so measures must be added in definition
        // order. Duplicates are not checked.
        measures.add(measure);
    }

    /**
     * In definition order: measure i has the definition index i.
     */
    public List<S_MeasureDef> getMeasures() {
        return Collections.unmodifiableList(measures);
    }

    @Nullable
    public S_MeasureDef lookupMeasure(String measureName) {
        // This is a linear scan and the first name match wins, so a duplicate name hides the later
        // measures. A null name matches nothing and returns null.
        for (S_MeasureDef measure : measures) {
            if (measure.getName().equals(measureName)) {
                return measure;
            }
        }
        return null;
    }

    /**
     * A ref bound to its definition gives it directly; otherwise (e.g. the ref of a measure member)
     * the measure is found by name.
     */
    public S_MeasureDef resolveMeasure(S_MeasureRef measureRef) {
        Object referenced = measureRef.getReferenced();
        if (referenced instanceof S_MeasureDef) {
            return (S_MeasureDef) referenced;
        }
        // Only reached when the ref is not bound to a definition.
        S_MeasureDef measure = lookupMeasure(measureRef.getName());
        if (measure != null) {
            return measure;
        }
        // The ref is neither bound nor matched by name, so the ref and this measure group
        // disagree.
        throw new RuntimeException("internal error: [" + cubeName + "] [" + name + "] unresolved measure [" + measureRef + "]");
    }

    @Override
    public String toString() {
        return cubeName + "." + name;
    }
}
