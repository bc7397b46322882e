/*
 * Builder context for running report queries, fixed to table-browsing mode and the full-load phase
 * with a constant set of load parameters.
 */
package rallemex.dorvefen.builder.model.impl.reportquery;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderContextMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadPhase;

public class OlapReportQueryContext extends OlapBuilderContext {

	public OlapReportQueryContext(OlapEngineRequestContext requestContext) {
		super(requestContext, createLoadParams(), OlapBuilderContextMode.TABLE_BROWSING, IncrLoadPhase.FULL_LOAD, null);
	}

	
	/**
	 * Static because it is called inside the super(...) argument list, where instance methods are
	 * not yet usable; each context gets its own params object.
	 */
	private static OlapEngineLoadSchemaParams createLoadParams() {
		return new OlapEngineLoadSchemaParams(null, false, -1, -1, OlapEngineOfflineMode.OFF, null, false);
	}
}
