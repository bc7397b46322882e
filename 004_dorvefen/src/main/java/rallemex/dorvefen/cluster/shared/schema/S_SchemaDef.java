/*
 * Holds one schema's definition: its dimensions, its cubes keyed by ref, its build options, its
 * fact-storage factories and a map from hierarchy index to base hierarchy index. The constructor
 * registers the object in its ref, so the ref can resolve straight to it. Hierarchies are found by
 * scanning every dimension for a matching tuple dimensionality index, and the largest such index
 * sizes arrays through getIndexingHierarchyArraySize. For incremental loads, resizeDimension grows
 * the hierarchies named in an update.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.builder.type.DistinctCountOptimType;
import rallemex.dorvefen.cluster.node.schema.N_BuildSchemaContext;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class S_SchemaDef {

    private final S_SchemaRef ref;

    private final String name;

    private final List<S_DimensionDef> dimensions = new ArrayList<>();

    /**
     * Cubes are keyed by their ref, so adding a cube with an equal ref replaces the earlier one.
     */
    private final Map<S_CubeRef, S_CubeDef> cubes = new HashMap<>();

    private final boolean incrLoadActive;

    private final boolean factPartitioningActive;

    private final DistinctCountOptimType distinctCountOptimType;

    private final IOlapFactListFactory factsColumnListFactory;

    private final S_FactBitmapContainerFactory factsBitmapContainerFactory;

    /**
     * This starts empty and is replaced as a whole by the setter; the map passed in is kept as is,
     * not copied.
     */
    private Map<Integer, Integer> hierarchyIndexToBaseHierarchyIndices;

    private boolean enableReverseLink;

    public S_SchemaDef(S_SchemaRef ref, String name, boolean incrLoadActive, boolean factPartitioningActive, DistinctCountOptimType distinctCountOptimType, IOlapFactListFactory factsColumnListFactory, S_FactBitmapContainerFactory factsBitmapContainerFactory, boolean enableReverseLink) {
        this.ref = ref;
        // Registering here lets resolveCube and other ref users reach this definition without a
        // map lookup.
        this.ref.setReferenced(this);

        this.name = name;
        this.enableReverseLink = enableReverseLink;
        this.incrLoadActive = incrLoadActive;
        this.factPartitioningActive = factPartitioningActive;
        this.distinctCountOptimType = distinctCountOptimType;
        this.factsColumnListFactory = factsColumnListFactory;
        this.factsBitmapContainerFactory = factsBitmapContainerFactory;

        // An empty map means getBaseHierarchyIndex returns null until a mapping is set.
        this.hierarchyIndexToBaseHierarchyIndices = new HashMap<>();
    }

    public boolean enableReverseLink() {
        return enableReverseLink;
    }

    public S_SchemaRef getRef() {
        return ref;
    }

    public String getName() {
        return name;
    }

    public boolean isIncrLoadActive() {
        return incrLoadActive;
    }

    public boolean isFactPartitioningActive() {
        return factPartitioningActive;
    }

    public DistinctCountOptimType getDistinctCountOptimType() {
        return distinctCountOptimType;
    }

    public Collection<S_CubeDef> getAllCubes() {
        return cubes.values();
    }

    public void addDimension(S_DimensionDef dimension) {
        dimensions.add(dimension);
    }

    public void setHierarchyIndexToBaseHierarchyIndices(Map<Integer, Integer> hierarchyIndexToBaseHierarchyIndices) {
        this.hierarchyIndexToBaseHierarchyIndices = hierarchyIndexToBaseHierarchyIndices;
    }

    @Nullable
    public Integer getBaseHierarchyIndex(int index) {
        // Returns null when the index has no base hierarchy in the current map.
        return hierarchyIndexToBaseHierarchyIndices.get(index);
    }

    public void resizeDimension(N_BuildSchemaContext context, S_IncrLoadDimensionUpdateDef update) {
        // Update entries whose index matches no hierarchy are skipped silently; the others are
        // resized to their given maximum member index.
        for (int ii = 0; ii < update.size(); ii++) {
            int hierarchyIdx = update.getHierarchyIdx(ii);
            int hierarchyMaxMemberIdx = update.getHierarchyMaxMemberIndex(ii);

            S_HierarchyDef hierarchyDef = lookupHierarchy(hierarchyIdx);
            if (hierarchyDef != null) {
                hierarchyDef.resize(context, hierarchyMaxMemberIdx);
            }
        }
    }

    /**
     * This is a linear search by name that returns the first match; an unknown name throws a
     * RuntimeException rather than returning null.
     */
    public S_DimensionDef getDimension(String dimensionName) {
        for (S_DimensionDef dimension : dimensions) {
            if (dimension.getName().equals(dimensionName)) {
                return dimension;
            }
        }

        throw new RuntimeException("internal error: [" + getName() + "] missing dimension [" + dimensionName + "]");
    }

    public void addCube(S_CubeDef cube) {
        cubes.put(cube.getRef(), cube);
    }

    /**
     * The fast path uses the object the ref points to, which is cast to S_CubeDef. If that is
     * null, the cubes map is tried, and a miss throws.
     */
    public S_CubeDef resolveCube(S_CubeRef cubeRef) {
        Object referenced = cubeRef.getReferenced();
        if (referenced != null) {
            return (S_CubeDef) referenced;
        }

        S_CubeDef cube = cubes.get(cubeRef);
        if (cube != null) {
            return cube;
        }

        throw new RuntimeException("internal error: [" + getName() + "] missing cube [" + cubeRef + "]");
    }

    /**
     * Lookup by name scans the HashMap values, whose order is unspecified, so with duplicate names
     * it is not defined which cube is returned.
     */
    public S_CubeDef resolveCube(String cube) {
        for (S_CubeDef cubeDef : cubes.values()) {
            if (cubeDef.getName().equals(cube)) {
                return cubeDef;
            }
        }

        throw new RuntimeException("internal error: [" + getName() + "] missing cube [" + cube + "]");
    }

    /**
     * The size is the largest index plus one. For example, indices 0, 3 and 5 give 6. With no
     * hierarchies the maximum stays 0, so the size is 1.
     */
    public int getIndexingHierarchyArraySize() {
        return getMaxIndexingHierarchyIndex() + 1;
    }

    private int getMaxIndexingHierarchyIndex() {
        // Because the maximum starts at 0, negative indices never lower the result.
        int max = 0;
        for (S_DimensionDef dimension : dimensions) {
            for (S_HierarchyDef hierarchy : dimension.getHierarchies()) {
                int index = hierarchy.getTupleDimensionalityIndex();
                max = Math.max(max, index);
            }
        }

        return max;
    }

    /**
     * This is the strict form of lookupHierarchy: a missing index throws instead of returning
     * null.
     */
    public S_HierarchyDef getHierarchy(int hierarchyIdx) {
        S_HierarchyDef hierarchy = lookupHierarchy(hierarchyIdx);
        if (hierarchy != null) {
            return hierarchy;
        }

        throw new RuntimeException("internal error: [" + getName() + "] missing hierarchy [" + hierarchyIdx + "]");
    }

    @Nullable
    public S_HierarchyDef lookupHierarchy(int hierarchyIdx) {
        for (S_DimensionDef dimension : dimensions) {
            for (S_HierarchyDef hierarchyDef : dimension.getHierarchies()) {
                if (hierarchyDef.getTupleDimensionalityIndex() == hierarchyIdx) {
                    return hierarchyDef;
                }
            }
        }

        return null;
    }

    public IOlapFactListFactory getFactsColumnListFactory() {
        return factsColumnListFactory;
    }

    public S_FactBitmapContainerFactory getFactsBitmapContainerFactory() {
        return factsBitmapContainerFactory;
    }

}
