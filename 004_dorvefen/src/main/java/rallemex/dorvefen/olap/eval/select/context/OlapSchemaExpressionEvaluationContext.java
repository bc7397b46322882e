/*
 * Evaluates schema-level expressions against the statement's cube, which must be factless; the
 * constructor throws a programming exception for a cube with facts.
 */
package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.cube.OlapCube;

@CdThreadSupport( CdThreadSupportLevel.THREAD_COMPATIBLE )
public class OlapSchemaExpressionEvaluationContext extends OlapExpressionEvaluationContext {

    /**
     * Final and never swapped, unlike in perspective evaluation.
     */
    private final OlapCube cube;

    public OlapSchemaExpressionEvaluationContext( OlapMdxStatementWithCubeSelectExecutionContext scontext ) {
        super( scontext );

        cube = scontext.getCube();
        if ( !cube.isFactless() ) {
            throw new CdDoNotCallMeProgrammingException();
        }
    }

    @Override
    public String getUsage() {
        return "schema-expression";
    }

    @Override
    public OlapCube getCube() {
        return cube;
    }
}
