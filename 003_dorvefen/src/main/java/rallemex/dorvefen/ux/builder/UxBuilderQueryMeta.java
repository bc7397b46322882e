/*
 * Base for builder query metadata. A query is allowed only when the caller's application
 * permissions have the builder enabled. Query URLs sit under the builder API URL: the BuilderHome
 * query maps to that base URL itself, and every other query name is added to it as one more part.
 */
package rallemex.dorvefen.ux.builder;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.url.UxUrlConstants;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

public abstract class UxBuilderQueryMeta extends UxQueryMeta {

	protected UxBuilderQueryMeta(final UxConsoleConstants.QueryName name) {
		super(name);
	}

	@Override
	public boolean isAuthorized(final UxQueryContext context) {
		final OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return perms.isBuilderEnabled();
	}

	@Override
	public UxUrl createQueryUrl() {
		return createQueryUrl(queryName);
	}

	public static UxUrl createQueryUrl(final UxConsoleConstants.QueryName queryName) {
		if (queryName == UxConsoleConstants.QueryName.BuilderHome) {
			return UxUrlConstants.API_URL_BUILDER;
		}
		// The enum constant's name becomes the part, so a query named Schemas would resolve to the
		// builder URL plus "Schemas".
		return UxUrlConstants.API_URL_BUILDER.addPart(queryName.name());
	}

}
