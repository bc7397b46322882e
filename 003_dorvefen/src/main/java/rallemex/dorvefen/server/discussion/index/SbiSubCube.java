/*
 * Base for sub-cube filters: subclasses supply a schema name and a containment test, and isError
 * defaults to false.
 */
package rallemex.dorvefen.server.discussion.index;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;

public abstract class SbiSubCube {
	protected SbiSubCube() {
	}

	public boolean isError() {
		return false;
	}

	public abstract String getSchemaName();

	public abstract boolean contains(OlapEngineRequestContext eContext, SbiSubCube other);
}
