/*
 * Declares one operation that runs a module call as an MDX statement for a request context and a
 * proxy object, and returns a scalar entity table.
 */
package rallemex.dorvefen.olap.eval.method;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.result.OlapResScalarEntityTable;
import rallemex.dorvefen.olap.entity.result.model.IResStatementDataSet;

import org.jetbrains.annotations.Nullable;

public interface IOlapModuleExecutor {

    /**
     * The data set may be null, so implementations must work without it.
     */
    OlapResScalarEntityTable executeAsMdxStatement(OlapEngineRequestContext context,
                                                   Object proxy,
                                                   @Nullable IResStatementDataSet dataSet);

}
