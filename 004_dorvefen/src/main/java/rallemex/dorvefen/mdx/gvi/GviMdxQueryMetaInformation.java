/*
 * Holds descriptive data about one MDX query as immutable fields: the schema and cube names, an
 * optional result store information object and data timestamp, a hierarchy unique name style, a
 * non-empty flag and a list of hierarchy names for each of axes 0, 1 and 2, the slicer hierarchy
 * names, filter tuple sets and a drilldown stop flag. The constructor sets every field once and
 * each getter returns its field unchanged, with no validation or derived values.
 */
package rallemex.dorvefen.mdx.gvi;

import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviMdxQueryMetaInformation {

    /**
     * May be null, and getInfo hands the null back, so readers must check it.
     */
    @Nullable
    private final OlapResultStoreInformation info;

    private final String schemaName;

    private final String cubeName;

    /**
     * A boxed Long so that an absent timestamp is null rather than a sentinel number.
     */
    @Nullable
    private final Long dataTimestamp;

    private final String hierarchyUniqueNameStyle;

    /**
     * The axis number in each flag name matches the axis number of the hierarchy list with the
     * same suffix, so the axis 1 flag pairs with axis1hierarchies.
     */
    private final boolean isNonEmptyAxis0;

    private final boolean isNonEmptyAxis1;

    private final boolean isNonEmptyAxis2;

    private final List<String> axis0hierarchies;

    private final List<String> axis1hierarchies;

    private final List<String> axis2hierarchies;

    private final List<String> slicerHierarchies;

    /**
     * Each element is a tuple set of any OlapTuple subtype, hence the wildcard.
     */
    private final List<OlapTupleSet<? extends OlapTuple>> filterByInfo;

    private final boolean markedForDrilldownStop;

    /**
     * Only info and dataTimestamp are marked nullable, and the other references are stored without
     * null checks. The lists are kept by reference rather than copied, so later changes to them
     * show through the getters.
     */
    public GviMdxQueryMetaInformation(
                          @Nullable OlapResultStoreInformation info
                        , String schemaName
                        , String cubeName
                        , @Nullable Long dataTimestamp
                        , String hierarchyUniqueNameStyle
                        , boolean isNonEmptyAxis0
                        , boolean isNonEmptyAxis1
                        , boolean isNonEmptyAxis2
                        , List<String> axis0hierarchies
                        , List<String> axis1hierarchies
                        , List<String> axis2hierarchies
                        , List<String> slicerHierarchies
                        , List<OlapTupleSet<? extends OlapTuple>> filterByInfo
                        , boolean markedForDrilldownStop) {
        this.info = info;
        this.schemaName = schemaName;
        this.cubeName = cubeName;
        this.dataTimestamp = dataTimestamp;
        this.hierarchyUniqueNameStyle = hierarchyUniqueNameStyle;
        this.isNonEmptyAxis0 = isNonEmptyAxis0;
        this.isNonEmptyAxis1 = isNonEmptyAxis1;
        this.isNonEmptyAxis2 = isNonEmptyAxis2;
        this.axis0hierarchies = axis0hierarchies;
        this.axis1hierarchies = axis1hierarchies;
        this.axis2hierarchies = axis2hierarchies;
        this.slicerHierarchies = slicerHierarchies;
        this.filterByInfo = filterByInfo;
        this.markedForDrilldownStop = markedForDrilldownStop;
    }

    @Nullable
    public OlapResultStoreInformation getInfo() {
        return this.info;
    }

    public String getSchemaName() {
        return this.schemaName;
    }

    public String getCubeName() {
        return this.cubeName;
    }

    @Nullable
    public Long getDataTimestamp() {
        return this.dataTimestamp;
    }

    public String getHierarchyUniqueNameStyle() {
        return this.hierarchyUniqueNameStyle;
    }

    public boolean isNonEmptyAxis0() {
        return this.isNonEmptyAxis0;
    }

    public boolean isNonEmptyAxis1() {
        return this.isNonEmptyAxis1;
    }

    public boolean isNonEmptyAxis2() {
        return this.isNonEmptyAxis2;
    }

    public List<String> getAxis0hierarchies() {
        return this.axis0hierarchies;
    }

    public List<String> getAxis1hierarchies() {
        return this.axis1hierarchies;
    }

    public List<String> getAxis2hierarchies() {
        return this.axis2hierarchies;
    }

    public List<String> getSlicerHierarchies() {
        return this.slicerHierarchies;
    }

    public List<OlapTupleSet<? extends OlapTuple>> getFilterByInfo() {
        return this.filterByInfo;
    }

    public boolean isMarkedForDrilldownStop() {
        return this.markedForDrilldownStop;
    }
}
