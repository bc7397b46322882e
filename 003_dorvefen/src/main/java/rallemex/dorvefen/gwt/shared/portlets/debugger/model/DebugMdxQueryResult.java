/*
 * Subclass of RawMdxQueryResult that adds no state. Both constructors pass straight to the parent,
 * and the public no-argument one exists for serialization.
 */
package rallemex.dorvefen.gwt.shared.portlets.debugger.model;

import rallemex.dorvefen.gwt.shared.portlets.qeditor.model.RawMdxQueryResult;

public class DebugMdxQueryResult extends RawMdxQueryResult {
	private static final long serialVersionUID = -3999412506222628124L;

	  /**
	   * For serialization.
	   */
	public DebugMdxQueryResult() {

	}

	public DebugMdxQueryResult(String schemaName, Kind kind, String gviJsonResponse,
			String queryId, String mdx) {
		  super(schemaName, kind, gviJsonResponse, queryId, mdx);

	}
}
