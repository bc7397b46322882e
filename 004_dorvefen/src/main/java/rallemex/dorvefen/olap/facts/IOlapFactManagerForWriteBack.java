/*
 * Write-back access to one named measure group's facts. It gives the cube, a bitmap for a list of
 * members, and each measure's scalar fact column. resetFactColumn takes a write-back column for a
 * measure and returns a column.
 */
package rallemex.dorvefen.olap.facts;

import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;

import java.util.List;

public interface IOlapFactManagerForWriteBack
{
	String getName();

	OlapCube getCube();

	OlapBitmap getBitmap4Writeback(List<OlapMember> members);

	OlapScalarEntityFactColumn getFactColumn(OlapMeasureMember measure);

	OlapScalarEntityFactColumn resetFactColumn(OlapMeasureMember measure, OlapScalarEntityFactColumn wbColumn);
}
