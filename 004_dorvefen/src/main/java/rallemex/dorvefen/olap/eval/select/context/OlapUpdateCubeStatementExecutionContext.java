/*
 * Statement execution context for an update-cube statement over a given schema and cube. It passes
 * null as the third base constructor argument and true as the last, and labels its usage with the
 * cube's name.
 */
package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapUpdateCubeStatementExecutionContext extends OlapMdxStatementWithCubeSelectExecutionContext {
  public OlapUpdateCubeStatementExecutionContext(
          OlapEngineRequestContext requestContext, OlapProperties requestProperties,
          @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema, OlapCube cube) {
    super(requestContext, requestProperties, null, instrExecListener, schema, cube, true);
  }

  @Override
  public String getUsage() {
    // For a cube named Sales, this yields "update [cube:Sales]"; the name is resolved through
    // getNameContext.
    return "update [cube:" + getCube().getName(getNameContext()) + "]";
  }
}
