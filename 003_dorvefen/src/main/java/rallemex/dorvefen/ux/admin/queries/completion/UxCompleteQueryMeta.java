package rallemex.dorvefen.ux.admin.queries.completion;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the Complete query.
 */
public class UxCompleteQueryMeta extends UxAdminQueryMeta {

	public static final UxCompleteQueryMeta Complete = new UxCompleteQueryMeta();

	private UxCompleteQueryMeta() {
		super(UxConsoleConstants.QueryName.Complete);
	}

	/**
	 * Open to any role with monitoring, alerts or the MDX IDE enabled; super.isAuthorized is not
	 * consulted.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return perms.isMonitoringEnabled() || perms.isAlertEnabled() || perms.isMdxIdeEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// No default is given, so type may be null; the query then answers an empty list.
		UxCompletionType type = params.getEnumParameter(UxCompletionType.class, "type");
		String prefix = params.getStringParameter("prefix");
		return new UxCompleteQuery(this, params.getRequestId(), type, prefix);
	}

	@Nullable
	public static UxAction createAction(UxQueryContext context, UxCompletionType type) {
		// The short form always sends the typed prefix.
		return createAction(context, true, type);
	}

	/**
	 * withPrefix: the client sends the text typed so far, and gets only the values starting with
	 * it.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, boolean withPrefix, UxCompletionType type) {
		UxBabylonService babylon = context.getUxBabylonService();
		// type is sent twice, as a URL parameter and as a field, both from type.name().
		UxField typeField = new UxField(babylon, "type", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(type.name()));
		UxActionBuilder builder = new UxActionBuilder(context, Complete)
				.withUrl(Complete.createQueryUrl().addParam("type", type.name()))
				.withContinuation(UxActionContinuationKind.RESULT);
		if (withPrefix) {
			// The prefix field starts empty and uses flags true, false, false, unlike the type
			// field.
			builder.withParams(typeField, new UxField(babylon, "prefix", new UxFieldMeta(UxFieldTypes.STRING, true, false, false), new UxFieldValue()));
		} else {
			builder.withParams(typeField);
		}
		return builder.build();
	}
}
