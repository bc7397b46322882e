package rallemex.dorvefen.builder.model.entityfactory;

import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactsMeasureColumns;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureIndex;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberFactory;

import java.util.List;

/**
 * Creates the members of a cube's [Measures] dimension: one per measure of each facts, indexed by
 * its position in the facts and its facts column (as in the cluster schema definition).
 */
public abstract class OlapMeasuresDimensionFactory
{
	/**
	 * Members are added facts by facts in list order, then in measure order within each facts.
	 */
	public static void createMeasureMembers( OlapMeasuresDimension measuresDimension, List<IOlapBuilderBaseFactsDef> cubeFacts )
	{
		OlapLevel level = measuresDimension.getLevel();

		for ( IOlapBuilderBaseFactsDef facts : cubeFacts )
		{
			List<IOlapBuilderMeasureDef> measures = facts.getMeasures();
			S_FactsMeasureColumns columns = S_FactsMeasureColumns.create( facts );

			for ( int measureDefIndex = 0; measureDefIndex < measures.size(); measureDefIndex++ )
			{
				IOlapBuilderMeasureDef measureDef = measures.get( measureDefIndex );

				// The first index is the measure's position in its own facts' measure list, so it
				// restarts at 0 for each facts; e.g. the second measure of any facts gets 1. The
				// second index is the measure's column in the facts.
				S_MeasureIndex index = new S_MeasureIndex( measureDefIndex, columns.getColumn( measureDef ).getFactsColumnIndex() );

				OlapMeasureMember member = OlapMemberFactory.createOlapMeasureMember( level, index, measureDef.getName(), facts, measureDef.getFactDataType(), measureDef.getAggregationType(), measureDef.emptyIsZero() );

				level.addMember( member, false );
			}
		}
	}
}
