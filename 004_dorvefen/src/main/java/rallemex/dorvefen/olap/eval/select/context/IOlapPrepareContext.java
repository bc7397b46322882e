package rallemex.dorvefen.olap.eval.select.context;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;

import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;

/**
 * What the preparation of instructions and the conversions of entities (to member, tuple, set) need
 * to know about the evaluation in progress.
 */
public interface IOlapPrepareContext extends IOlapEvaluationExceptionContext {
    OlapMdxStatementExecutionContext getStatementExecutionContext();

    OlapSchema getSchema();

    IOlapDimensionsPermission getDimensionsPermissions();

    /**
     * May be null, so callers must handle the case where no member filter is set.
     */
    @Nullable
    OlapMemberFilter getMemberFilter();

    OlapTupleDimensionalityCache getTupleDimensionalityCache();

    /**
     * True while evaluating a STRTOxxx(..., CONSTRAINED) expression: only plain member names are
     * then allowed.
     */
    boolean isConstrained();

    /**
     * Called when a constrained expression uses anything other than a plain member name. Its
     * result is passed back to the caller.
     */
    Object onConstrainedViolation();

    /**
     * May be null, so callers must handle a hierarchy with no current member here.
     */
    @Nullable
    OlapMember getNullableCurrentMember(OlapHierarchy hierarchy);

    /**
     * The entity named by the identifier (named set, calculated member, cube entity); the null
     * entity when unknown.
     */
    OlapEntity lookupEntity(OlapIdentifierInstr instr);
}
