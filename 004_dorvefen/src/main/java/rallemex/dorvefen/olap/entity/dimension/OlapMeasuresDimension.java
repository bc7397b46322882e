/*
 * Builds the single [Measures] dimension of a schema from one flat hierarchy whose one level holds
 * the stored measures. User-defined measures come from the cube's calculated-member manager.
 * setupCube must be called before any member listing or lookup, because getMeasureMembers reads
 * the cube to append those user measures. Measures are found by a linear, case-insensitive name
 * scan over that combined list. The unique name is always the fixed UNAME, whatever naming context
 * is passed.
 */
package rallemex.dorvefen.olap.entity.dimension;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.hierarchy.OlapFlatHierarchy;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapUserMeasureMember;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapMeasuresDimension extends OlapDimension {
    // CONSTANTS
    public static final String UNAME = "[Measures]";
    public static final String NAME = "Measures";
    public static final String HIERARCHY_NAME = "Measures";
    public static final String LEVEL_NAME = "MeasuresLevel";

    private OlapCube cube;


    /**
     * Registers one base, non-category flat hierarchy that has a single level named LEVEL_NAME. It
     * then gives each of its levels a unique index taken from the schema's shared counter, so
     * every construction advances that counter.
     */
    public OlapMeasuresDimension(OlapSchema schema, IOlapFactListFactory listFactory, int dimensionIndex, int tupleDimensionalityIndex) {
        super(null, schema,
                listFactory,
                dimensionIndex,
                false,
                NAME,
                false);
        OlapFlatHierarchy hierarchy = addHierarchy(new OlapFlatHierarchy(this,
                tupleDimensionalityIndex,
                HIERARCHY_NAME,
                true,
                false,
                LEVEL_NAME));
        List<OlapLevel> levels = hierarchy.getLevels();
        for (OlapLevel level : levels) {
            int index = schema.getNextLevelIndexAndIncrement();
            level.setUniqueIndex(index);
        }
    }


    @Override
    public void validateForMergedSchema(OlapSchema mergedSchema, OlapSchema otherSchema) {
        OlapSchema measuresSchema = getSchema();
        if (mergedSchema != measuresSchema) {
            String cubeUniqueName = cube != null ? ONames.uname4Log(cube) : "n/a";
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
                    mergedSchema.getName(),
                    "invalid schema reference '" + measuresSchema.getName() + "' in [Measures] dimension of cube '" + cubeUniqueName + "'");
        }
    }

    @Override
    public OlapCube getCube() {
        return cube;
    }

    public void setupCube(OlapRegularCube cube) {
        this.cube = cube;
    }

    @Override
    public boolean isMeasures() {
        return true;
    }

    public OlapHierarchy getHierarchy() {
        return getBaseHierarchy();
    }

    /**
     * Casts the measure hierarchy to flat, which validateConsistency checks. It returns that
     * hierarchy's single level.
     */
    public OlapLevel getLevel() {
        OlapFlatHierarchy hierarchy = (OlapFlatHierarchy) getMeasureHierarchy();
        return hierarchy.getLevel();
    }

    @Nullable
    public OlapMeasureMember unfilteredLookupMeasureByKey(OlapNameContext nameContext, IOlapBuilderMeasureDef key) {
        List<OlapMeasureMember> measures = getMeasureMembers(null);
        int size = measures.size();
        for (int ii = 0; ii < size; ii++) {
            OlapMeasureMember measure = measures.get(ii);
            if (OlapCaseInsensitiveName.equals(measure.getName(nameContext), key.getName())) {
                return measure;
            }
        }
        return null;
    }

    @Nullable
    public OlapMeasureMember unfilteredLookupMeasureByName(OlapNameContext nameContext, String name) {
        List<OlapMeasureMember> measures = getMeasureMembers(null);
        for (OlapMeasureMember measure : measures) {
            if (OlapCaseInsensitiveName.equals(measure.getName(nameContext), name)) {
                return measure;
            }
        }
        return null;
    }

    /**
     * Does nothing when no measure has that name, so a misspelled name goes unnoticed here.
     */
    public void setCellProperties(OlapNameContext nameContext, String name, OlapCellProperties cellProperties) {
        OlapMeasureMember measure = unfilteredLookupMeasureByName(nameContext, name);
        if (measure != null) {
            measure.setCellProperties(cellProperties);
        }
    }

    @Override
    public void validateConsistency(OlapBuilderErrorManager errorManager) {
        if (getHierarchyCount() != 1) {
            throw new CdProgrammingException("[Measures] dimension inconsistency : multiple hierarchies.");
        }
        OlapHierarchy hierarchy = getMeasureHierarchy();
        if (!(hierarchy instanceof OlapFlatHierarchy)) {
            throw new CdProgrammingException("[Measures] dimension inconsistency : not a expected 'flat' hierarchy [" + hierarchy.getClass().getSimpleName() + "].");
        }
        super.validateConsistency(errorManager);
    }

    /**
     * The cast assumes the hierarchy's default member is a measure member.
     */
    public OlapMeasureMember getDefaultMeasure(@Nullable OlapMemberFilter tupleFilter) {
        return (OlapMeasureMember) getMeasureHierarchy()
                .getNonNullDefaultMember(tupleFilter);
    }

    /**
     * Stored measures come first, in level-iterator order, followed by the user measures that pass
     * the same filter. A null filter lists them all. The iterator is reset before reading, and a
     * null from next() ends the loop.
     */
    public List<OlapMeasureMember> getMeasureMembers(@Nullable OlapMemberFilter tupleFilter) {
        List<OlapMeasureMember> measures = new ArrayList<>();

        OlapIterator<OlapMember> memberIterator = getLevel().getMembers(tupleFilter).getIterator(false);
        memberIterator.reset();
        OlapMember member;
        while ((member = memberIterator.next()) != null) {
            measures.add((OlapMeasureMember) member);
        }

        // user measures if any
        OlapCalculatedMemberManager manager = cube.getCalcMemberManager();
        List<OlapUserMeasureMember> userDefinedMeasures = manager.lookupUserMeasures(tupleFilter);
        measures.addAll(userDefinedMeasures);

        return measures;
    }

    @Override
    public boolean excludeDimensionName() {
        return true;
    }

    @Override
    public String getUniqueName(OlapNameContext nameContext) {
        return OlapMeasuresDimension.UNAME;
    }
}
