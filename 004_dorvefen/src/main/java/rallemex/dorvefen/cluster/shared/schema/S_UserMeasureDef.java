/*
 * A measure defined in terms of other measures. It gives the base constructor null for two
 * arguments, S_MeasureIndex.NOT_USED as its index and DB_TYPE_UNKNOWN as its input type, and it
 * keeps its name, aggregation type, empty-is-zero flags and the list of measures it refers to.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapAggregationType;

import java.util.List;

public class S_UserMeasureDef extends S_MeasureDef {

    private final List<S_MeasureDef> refMeasureDefs;

    public S_UserMeasureDef(String name, OlapAggregationType hierarchyAggregationType, List<S_MeasureDef> refMeasureDefs, boolean emptyIsZero, boolean emptyIsZeroAsDouble) {
        super(name, null, S_MeasureIndex.NOT_USED, OlapBuilderInputType.DB_TYPE_UNKNOWN, null, hierarchyAggregationType, emptyIsZero, emptyIsZeroAsDouble);

        this.refMeasureDefs = refMeasureDefs;
    }

    public List<S_MeasureDef> getRefMeasureDefs() {
        return refMeasureDefs;
    }

}
