package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the SaveSchemaSchedule query.
 */
public class UxSaveSchemaScheduleQueryMeta extends UxAbstractSchedulerQueryMeta {

	/**
	 * Single shared instance; createAction also uses it to build its URL.
	 */
	public static final UxSaveSchemaScheduleQueryMeta SaveSchemaSchedule = new UxSaveSchemaScheduleQueryMeta();

	private UxSaveSchemaScheduleQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveSchemaSchedule);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Requires the base admin checks and the schema monitoring permission.
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringSchemasEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null, and the query then answers PARAM_MISSING.
		UxModel model = params.getModelParameter("model");
		return new UxSaveSchemaScheduleQuery(this, params.getRequestId(), model);
	}

	/**
	 * The action that sends the edited schedule back; create tells a new schedule from an existing one.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, boolean create, @Nullable String uuid) {
		UxBabylonService babylon = context.getUxBabylonService();
		// A new schedule posts to the bare URL, while an edited one carries its uuid as a
		// parameter.
		UxUrl url = create ? SaveSchemaSchedule.createQueryUrl() : SaveSchemaSchedule.createQueryUrl().addParam("uuid", uuid);
		// The caption key differs too: SaveSchemaSchedule.create for a new schedule,
		// SaveSchemaSchedule for an edit.
		return new UxActionBuilder(context, SaveSchemaSchedule)
				.withUrl(url)
				.withCaption(babylon.translateActionCaption(create ? "SaveSchemaSchedule.create" : "SaveSchemaSchedule"))
				.build();
	}
}
