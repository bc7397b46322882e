package rallemex.dorvefen.olap.eval.select.context;
import java.util.ArrayList;
import java.util.Collections;
import rallemex.dorvefen.olap.component.naming.ONames;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import java.util.List;
import rallemex.dorvefen.mdx.parser.ast.expression.annotation.MdxAnnotation;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

/**
 * Context of a statement working on a cube (SELECT, UPDATE CUBE, evaluation of expressions and
 * sets for a cube).
 */
@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapMdxStatementWithCubeSelectExecutionContext extends OlapMdxStatementExecutionContext {
    private final OlapCube cube;
    @Nullable
    private final OlapSelectCalculatedMemberManager calcMemberManager;
    private final boolean withEval;
    @Nullable
    private final List<OlapTupleSet<? extends OlapTuple>> filterByInfo;

    /**
     * Public entry for a cube statement: there is no calculated member manager, and the FILTER BY
     * list is always a new one.
     */
    public OlapMdxStatementWithCubeSelectExecutionContext(OlapEngineRequestContext requestContext,
                                                          OlapProperties requestProperties,
                                                          @Nullable MdxAnnotation[] annotations,
                                                          @Nullable OlapInstrExecListener instrExecListener,
                                                          OlapSchema schema,
                                                          OlapCube cube,
                                                          boolean withEval) {
        this(requestContext, requestProperties, annotations, instrExecListener, null, schema, cube, withEval, null);
    }

    /**
     * For subclasses that pass an existing calculated member manager and FILTER BY list; a null
     * list is replaced by a new synchronized list.
     */
    protected OlapMdxStatementWithCubeSelectExecutionContext(OlapEngineRequestContext requestContext,
                                                             OlapProperties requestProperties,
                                                             @Nullable MdxAnnotation[] annotations,
                                                             @Nullable OlapInstrExecListener instrExecListener,
                                                             @Nullable OlapSelectCalculatedMemberManager calcMemberManager,
                                                             OlapSchema schema,
                                                             OlapCube cube,
                                                             boolean withEval,
                                                             @Nullable List<OlapTupleSet<? extends OlapTuple>> filterByInfo) {
        super(requestContext, requestProperties, annotations, instrExecListener, schema);
        this.cube = cube;
        this.calcMemberManager = calcMemberManager;
        this.withEval = withEval;
        // copies share the list: the FILTER BY axes are collected once for the statement
        this.filterByInfo = filterByInfo != null ? filterByInfo : Collections.synchronizedList(new ArrayList<>());
    }

    @Override
    public String getUsage() {
        return "statement [cube:" + ONames.name4Log(cube) + "]";
    }

    @Override
    public OlapCube getNullableCube() {
        return cube;
    }

    @Override
    public OlapCube getCube() {
        return cube;
    }

    @Nullable
    @Override
    public OlapSelectCalculatedMemberManager getCalcMemberManager() {
        return calcMemberManager;
    }

    /**
     * False when the statement is only prepared (no cell evaluation).
     */
    public boolean isWithEval() {
        return withEval;
    }

    /**
     * Never null in this class. A list created here is synchronized for adds, but iterating it
     * while others add still needs its lock.
     */
    @Nullable
    @Override
    public List<OlapTupleSet<? extends OlapTuple>> getFilterByInfo() {
        return filterByInfo;
    }

    /**
     * The add goes to the shared list, so every context holding that list sees the set.
     */
    public void addFilterByInfo(OlapTupleSet<? extends OlapTuple> set) {
        filterByInfo.add(set);
    }
}
