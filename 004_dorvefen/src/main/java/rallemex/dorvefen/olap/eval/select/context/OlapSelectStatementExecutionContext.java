/*
 * Carries the state of one MDX SELECT while it executes. This state covers the named sets and
 * functions declared by the statement, the axes in the order they are added, the slicer with its
 * derived filter, and flags recording which evaluation phases have run. The three copy methods
 * pass along the same declaration maps and calculated member manager, so a declaration added
 * through any copy is seen by all of them. The copies differ only in the sub-select and on-axes
 * flags, the filter-by info and whether evaluation is enabled. Set declarations are looked up in
 * the statement before the inherited lookup. Functions are looked up the other way round,
 * inherited first.
 */
package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapSubSelectCube;
import rallemex.dorvefen.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport( CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE )
public class OlapSelectStatementExecutionContext extends OlapMdxStatementWithCubeSelectExecutionContext {

    /**
     * True while evaluating a sub-select; copyForSubSelectEvaluation is the only path shown that
     * sets it.
     */
    private final boolean subSelect;
    private final boolean onAxes;

    /**
     * Position in the list is the axis number used by getAxis, so axes must be added in axis
     * order.
     */
    private final List<OlapTupleSet<OlapTuple>> axes = new ArrayList<>();

    /**
     * Both maps use OlapCaseInsensitiveName.HASHING_STRATEGY for key equality and may be shared
     * with the context this one was copied from or to.
     */
    private final THashMap<String, OlapDeclaredFunction> declaredFunctions;
    private final THashMap<String, OlapSetDeclaration> setDeclarations;

    @Nullable
    private OlapResSlicer slicer;

    @Nullable
    private OlapSlicerFilter slicerDimensionFilter;

    /**
     * True only when the current slicer holds more than one tuple.
     */
    private boolean isSlicerAsSet;
    /**
     * Volatile so that once a phase sets the flag, the true value is visible to any thread that
     * reads it; the flags are never reset.
     */
    private volatile boolean hasEvaluatedSlicer;
    private volatile boolean hasEvaluatedSlicerAndSubSelect;

    /**
     * Builds a context with no calculated member manager, fresh declaration maps and evaluation
     * enabled.
     */
    public OlapSelectStatementExecutionContext( OlapEngineRequestContext requestContext,
                                                OlapProperties requestProperties,
                                                @Nullable MdxAnnotation[] annotations,
                                                @Nullable OlapInstrExecListener instrExecListener,
                                                boolean subSelect,
                                                boolean onAxes,
                                                OlapSchema schema,
                                                OlapCube cube ) {
        this( requestContext,
              requestProperties,
              annotations,
              instrExecListener,
              null,
              null,
              null,
              subSelect,
              onAxes,
              schema,
              cube,
              null,
              true );
    }

    /**
     * A top-level SELECT: its calculated members (WITH MEMBER) are kept by calcMemberManager.
     */
    public OlapSelectStatementExecutionContext( OlapEngineRequestContext requestContext,
                                                OlapProperties requestProperties,
                                                @Nullable MdxAnnotation[] annotations,
                                                @Nullable OlapInstrExecListener instrExecListener,
                                                OlapSelectCalculatedMemberManager calcMemberManager,
                                                OlapSchema schema,
                                                OlapCube cube ) {
        // Top-level statements start outside any sub-select and not on axes.
        this( requestContext, requestProperties, annotations, instrExecListener, null, null, calcMemberManager, false, false, schema, cube, null, true );
    }

    /**
     * Declaration maps passed in are kept by reference, not copied; a null map is replaced with a
     * new empty one using the same hashing strategy.
     */
    private OlapSelectStatementExecutionContext( OlapEngineRequestContext requestContext,
                                                 OlapProperties requestProperties,
                                                 @Nullable MdxAnnotation[] annotations,
                                                 @Nullable OlapInstrExecListener instrExecListener,
                                                 @Nullable THashMap<String, OlapDeclaredFunction> declaredFunctions,
                                                 @Nullable THashMap<String, OlapSetDeclaration> setDeclarations,
                                                 @Nullable OlapSelectCalculatedMemberManager calcMemberManager,
                                                 boolean subSelect,
                                                 boolean onAxes,
                                                 OlapSchema schema,
                                                 OlapCube cube,
                                                 @Nullable List<OlapTupleSet<? extends OlapTuple>> filterByInfo,
                                                 boolean withEval ) {
        super( requestContext,
               requestProperties,
               annotations,
               instrExecListener,
               calcMemberManager,
               schema,
               cube,
               withEval,
               filterByInfo );

        this.subSelect = subSelect;
        this.onAxes = onAxes;

        if ( declaredFunctions != null ) {
            this.declaredFunctions = declaredFunctions;
        }
        else {
            this.declaredFunctions = new THashMap<>( OlapCaseInsensitiveName.HASHING_STRATEGY );
        }

        if ( setDeclarations != null ) {
            this.setDeclarations = setDeclarations;
        }
        else {
            this.setDeclarations = new THashMap<>( OlapCaseInsensitiveName.HASHING_STRATEGY );
        }
    }

    /**
     * Disables evaluation, clears the sub-select flag and drops filter-by info. The static and
     * dynamic set entries gathered so far are put into the copy.
     */
    public OlapSelectStatementExecutionContext copyForNonEmptyBehaviorSetup() {
        OlapSelectStatementExecutionContext copy = new OlapSelectStatementExecutionContext( getRequestContext(),
                                                                                            getRequestProperties(),
                                                                                            getAnnotations(),
                                                                                            getInstrExecListener(),
                                                                                            declaredFunctions,
                                                                                            setDeclarations,
                                                                                            getCalcMemberManager(),
                                                                                            false,
                                                                                            onAxes,
                                                                                            getSchema(),
                                                                                            getCube(),
                                                                                            null,
                                                                                            false );
        // Carries over the sets already evaluated so the copy can resolve them without evaluating
        // them again.
        copy.staticSets.putAll( staticSets );
        copy.dynamicSets.putAll( dynamicSets );
        return copy;
    }

    /**
     * Marks the copy as a sub-select while keeping the filter-by info and evaluation flag.
     */
    public OlapSelectStatementExecutionContext copyForSubSelectEvaluation() {
        return new OlapSelectStatementExecutionContext( getRequestContext(),
                                                        getRequestProperties(),
                                                        getAnnotations(),
                                                        getInstrExecListener(),
                                                        declaredFunctions,
                                                        setDeclarations,
                                                        getCalcMemberManager(),
                                                        true,
                                                        onAxes,
                                                        getSchema(),
                                                        getCube(),
                                                        getFilterByInfo(),
                                                        isWithEval() );
    }

    /**
     * Turns off the on-axes flag and keeps everything else, including the sub-select flag.
     */
    public OlapSelectStatementExecutionContext copyForPostProcessing() {
        return new OlapSelectStatementExecutionContext( getRequestContext(),
                                                        getRequestProperties(),
                                                        getAnnotations(),
                                                        getInstrExecListener(),
                                                        declaredFunctions,
                                                        setDeclarations,
                                                        getCalcMemberManager(),
                                                        subSelect,
                                                        false,
                                                        getSchema(),
                                                        getCube(),
                                                        getFilterByInfo(),
                                                        isWithEval() );
    }

    /**
     * Read from the request properties on each call, so it follows any change to those properties.
     */
    @Override
    public boolean isDimensionalityCheck() {
        OlapProperties props = getRequestProperties();
        return props.isDimensionalityCheck();
    }

    @Override
    public boolean isSubSelect() {
        return subSelect;
    }

    @Override
    public boolean isOnAxes() {
        return onAxes;
    }

    @Override
    public String getUsage() {
        return "select [cube:" + ONames.name4Log( getCube() ) + "]";
    }

    /**
     * Only an identifier that is a single regular name is looked up; for any other identifier the
     * result is null. A set declared by the statement hides an inherited one of the same name.
     */
    @Override
    @Nullable
    public OlapSetDeclaration lookupSetDeclaration( OlapEntityIdentifier identifier ) {
        OlapSetDeclaration declaration = null;

        String name = identifier.asSingleRegularName();
        if ( name != null ) {
            declaration = setDeclarations.get( name );

            if ( declaration == null ) {
                declaration = super.lookupSetDeclaration( identifier );
            }
        }

        return declaration;
    }

    public boolean containsStatementSetDeclaration( String name ) {
        return setDeclarations.containsKey( name );
    }

    /**
     * A second declaration of the same name throws instead of replacing the first, because the
     * maps may be shared between copies.
     */
    public void addStatementSetDeclaration( @Nullable String cube,
                                            String name,
                                            boolean dynamicEvaluation,
                                            String mdx,
                                            OlapInstr formula ) {
        if ( containsStatementSetDeclaration( name ) ) {
            throw new CdProgrammingException( "internal error : duplicated named-set [" + name + "]!" );
        }

        setDeclarations.put( name, new OlapSetDeclaration( true, cube, name, false, dynamicEvaluation, mdx, formula, null ) );
    }

    public THashMap<String, OlapDeclaredFunction> getDeclaredFunctions() {
        return declaredFunctions;
    }

    public THashMap<String, OlapSetDeclaration> getSetDeclarations() {
        return setDeclarations;
    }

    /**
     * Valid numbers run from 0 to the number of added axes minus one; with two axes added,
     * getAxis(2) or getAxis(-1) raises MDX_AXIS_FUNCTION_MISSING_AXIS.
     */
    @Override
    public OlapTupleSet<OlapTuple> getAxis( int number ) {
        if ( ( number < 0 ) || ( number >= axes.size() ) ) {
            throw new OlapEvaluationException( this, OlapErrorCode.MDX_AXIS_FUNCTION_MISSING_AXIS, number );
        }

        return axes.get( number );
    }

    /**
     * Only a sub-select cube can supply an axis; for any other cube the result is null.
     */
    @Override
    @Nullable
    public OlapTupleSet<OlapTuple> getSubSelectAxis( int number ) {
        OlapCube cube = getCube();
        if ( cube instanceof OlapSubSelectCube subSelectCube ) {
            return subSelectCube.getAxisForMdxFunction( number );
        }
        return null;
    }

    public void addAxis( OlapTupleSet<OlapTuple> axis ) {
        axes.add( axis );
    }

    /**
     * An inherited function of the same name is found first, so a statement-declared function
     * cannot shadow it.
     */
    @Override
    @Nullable
    public OlapFunction lookupFunction( String name ) {
        OlapFunction function = super.lookupFunction( name );

        if ( function == null ) {
            function = declaredFunctions.get( name );
        }

        return function;
    }

    @Override
    public OlapDeclaredFunction lookupDeclaredFunction( String name ) {
        OlapDeclaredFunction function = super.lookupDeclaredFunction( name );

        if ( function == null ) {
            function = declaredFunctions.get( name );
        }

        return function;
    }

    /**
     * The duplicate check goes through lookupDeclaredFunction, so a name already known through the
     * inherited lookup is rejected too. The error carries the given range, which may be null.
     */
    public void addDeclaredFunctionIfNotContained( @Nullable OlapInstrLocationRange range,
                                                   OlapDeclaredFunction function ) {
        if ( lookupDeclaredFunction( function.getName() ) != null ) {
            throw new OlapEvaluationException( range, OlapErrorCode.DUPLICATED_FUNCTION, function.getName() );
        }

        declaredFunctions.put( function.getName(), function );
    }

    /**
     * True when the cube has no sub-select tuple filter.
     */
    public boolean isSubSelectOff() {
        return getCube().getSubSelectTupleFilter() == null;
    }

    /**
     * The request's limit, which may be null, is passed to the executors, which decide the
     * effective maximum.
     */
    public int getMdxCellCountMax() {
        OlapEngineRequestContext context = getRequestContext();

        Integer requestCellCountMax = context.getMdxCellCountMax();
        OlapMdxExecutors executors = getMdxExecutors();

        int cellCountMax = executors.getCellCountMax( requestCellCountMax );
        return cellCountMax;
    }

    /**
     * Works like getMdxCellCountMax, passing the request's timeout in seconds to the executors.
     */
    @Override
    public int getMdxTimeoutS() {
        OlapEngineRequestContext context = getRequestContext();

        Integer requestTimeoutS = context.getMdxTimeoutS();
        OlapMdxExecutors executors = getMdxExecutors();

        int timeoutS = executors.getTimeoutS( requestTimeoutS );
        return timeoutS;
    }

    @Override
    @Nullable
    public OlapResSlicer getSlicer() {
        return slicer;
    }

    /**
     * Passing null clears the slicer, the set flag and the filter together. A slicer with three
     * tuples sets isSlicerAsSet to true, and one with a single tuple sets it to false.
     */
    public void setSlicer( @Nullable OlapResSlicer slicer ) {
        if ( slicer == null ) {
            this.slicer = null;
            this.isSlicerAsSet = false;
            this.slicerDimensionFilter = null;
        }
        else {
            this.slicer = slicer;
            this.isSlicerAsSet = ( slicer.getTupleCount() > 1 );
            this.slicerDimensionFilter = slicer.getSlicerDimensionFilter();
        }
    }

    @Override
    @Nullable
    public OlapSlicerFilter getSlicerTupleFilter() {
        return slicerDimensionFilter;
    }

    public void setHasEvaluatedSlicer() {
        hasEvaluatedSlicer = true;
    }

    @Override
    @Nullable
    public boolean hasEvaluatedSlicer() {
        return hasEvaluatedSlicer;
    }

    public void setHasEvaluatedSlicerAndSubSelect() {
        hasEvaluatedSlicerAndSubSelect = true;
    }

    @Override
    @Nullable
    public boolean hasEvaluatedSlicerAndSubSelect() {
        return hasEvaluatedSlicerAndSubSelect;
    }

    /**
     * Callers must have called setHasEvaluatedSlicerAndSubSelect first, or this throws.
     */
    @Override
    public void assertSlicerAndSubSelectEvaluated() {
        if ( !hasEvaluatedSlicerAndSubSelect() ) {
            throw new CdShouldNotBeHereProgrammingException();
        }
    }

    /**
     * Parallel lambda processing is refused when it is disabled. When cells are being evaluated
     * and not by ordinal only, it is also refused unless the cell count is at most one.
     */
    @Override
    public boolean isLambdaParallelProcessingOk() {
        if ( !lambdaParallelProcessingOk ) {
            return false;
        }

        if ( cellsEvaluation && !cellsEvaluationWithOrdinalOnly ) {
            return ( getCellCount() <= 1 );
        }

        return true;
    }

    private int getCellCount() {
        return 1;
    }
}
