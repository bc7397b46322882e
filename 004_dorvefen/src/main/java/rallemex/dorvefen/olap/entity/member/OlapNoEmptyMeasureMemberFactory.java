/*
 * Defines the contract for building an OlapMeasureMember from its measure level, measure index
 * metadata, name, base facts definition, input type, aggregation type and read-write flag.
 * Implementations choose the concrete member returned.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureIndex;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.level.OlapLevel;

public interface OlapNoEmptyMeasureMemberFactory {
    OlapMeasureMember create(OlapLevel measureMemberLevel,
                             S_MeasureIndex measureMetaType,
                             String memberName,
                             IOlapBuilderBaseFactsDef factsDef4Context,
                             OlapBuilderInputType inputType,
                             OlapAggregationType aggType,
                             boolean isRW);
}
