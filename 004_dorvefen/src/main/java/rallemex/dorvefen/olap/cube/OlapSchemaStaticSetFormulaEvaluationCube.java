package rallemex.dorvefen.olap.cube;

import rallemex.dorvefen.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.facts.OlapFactCubeManager;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The cube the static sets of a schema are evaluated in when the set names no cube: the schema's
 * dimensions, and no measures nor facts.
 */
public class OlapSchemaStaticSetFormulaEvaluationCube extends OlapCube {

	/**
	 * Its own manager, shared with no other cube.
	 */
	private final OlapCubeCalculatedMemberManager calcMemberManager = new OlapCubeCalculatedMemberManager();

	public OlapSchemaStaticSetFormulaEvaluationCube(OlapSchema schema) {
		// Named after the schema, with no description.
		super(schema, schema.getName(), null);
	}

	@Override
	public OlapCube getUnderlying() {
		return this;
	}

	@Override
	public boolean isFactless() {
		// Always factless: the measure, fact and NON EMPTY methods below throw instead of
		// returning.
		return true;
	}

	@Nullable
	@Override
	public Date getLastDataUpdatedTime() {
		return schema.getNullableLastDataUpdatedTime();
	}

	@Override
	public List<OlapDimension> getDimensions() {
		// The schema's dimensions as they are; a regular cube puts its own measures dimension
		// first.
		return schema.getDimensions();
	}

	@Override
	public boolean isOwnDimension(OlapDimension dimension) {
		// Every schema dimension counts as own, even with no facts to index.
		return schema.getDimensions().contains(dimension);
	}

	@Override
	public OlapMeasuresDimension getMeasuresDimension() {
		// Base methods that go through the measures (lookupMeasureByName, getMeasuresMembers)
		// throw on this cube.
		throw new RuntimeException("internal error : no measures in the static set evaluation cube of schema [" + schema.getName() + "]");
	}

	@Override
	public OlapFactCubeManager getCubeFactManager() {
		// getMeasureGroupNames, getFactManager and getDimensionsMeta of the base also throw here.
		throw new RuntimeException("internal error : no facts in the static set evaluation cube of schema [" + schema.getName() + "]");
	}

	@Override
	public OlapRegularCube getNonEmptyCube() {
		throw new RuntimeException("internal error : no facts in the static set evaluation cube of schema [" + schema.getName() + "]");
	}

	@Override
	public OlapCubeCalculatedMemberManager getCalcMemberManager() {
		return calcMemberManager;
	}
}
