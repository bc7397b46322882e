package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.schema.OlapSchema;

/**
 * Statement context in which the formulas of the calculated members of the schema are analysed for
 * their non empty behavior.
 */
@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapNonEmptyBehaviorStatementExecutionContext extends OlapMdxStatementWithCubeSelectExecutionContext {

    /**
     * No annotations and no listener, and withEval is false: formulas are analysed but cells are
     * never evaluated.
     */
    public OlapNonEmptyBehaviorStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties requestProperties, OlapSchema schema, OlapCube cube) {
        super(requestContext, requestProperties, null, null, schema, cube, false);
    }

    @Override
    public String getUsage() {
        // Goes through getCube because the cube field of the superclass is private.
        return "non empty behavior [cube:" + ONames.name4Log(getCube()) + "]";
    }
}
