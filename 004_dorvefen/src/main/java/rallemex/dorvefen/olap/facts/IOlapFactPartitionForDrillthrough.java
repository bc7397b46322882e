/*
 * Drillthrough view of a fact partition, with every method prefixed dt_. It gives a possibly null
 * partition id, a many-to-many flag per dimension, indexing dimensions derived from a given list,
 * and a measure's fact column. It also gives the members indexing a list of fact numbers, with a
 * cancellable many-to-many variant returning lists of members.
 */
package rallemex.dorvefen.olap.facts;

import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import gnu.trove.TIntArrayList;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IOlapFactPartitionForDrillthrough
{
	@Nullable
	String dt_getPartitionId();

	boolean dt_isForManyToMany(OlapDimension dimension);

	List<OlapDimension> dt_getIndexingDimensions(List<OlapDimension> indexingDimensions);

	OlapScalarEntityFactColumn dt_getFactColumn(OlapMeasureMember mainMeasure);

	List<OlapMember> dt_getFactIndexingMembers(OlapDimension dimension, TIntArrayList facts);

	List<List<OlapMember>> dt_getFactIndexingMembersForManyToMany(IOlapCancellingContext cContext, OlapDimension measure, TIntArrayList facts);
}
