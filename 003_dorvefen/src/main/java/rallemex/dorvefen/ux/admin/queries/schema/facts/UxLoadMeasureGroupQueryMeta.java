package rallemex.dorvefen.ux.admin.queries.schema.facts;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the LoadMeasureGroup query.
 */
public class UxLoadMeasureGroupQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxLoadMeasureGroupQueryMeta LoadMeasureGroup = new UxLoadMeasureGroupQueryMeta();

	private UxLoadMeasureGroupQueryMeta() {
		super(UxConsoleConstants.QueryName.LoadMeasureGroup);
	}
}
