package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQueryMeta;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseRepository;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseBuilder;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseTitle;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the SchemaSchedule query.
 */
public class UxSchemaScheduleQueryMeta extends UxAbstractSchedulerQueryMeta {

	/**
	 * Single shared instance; createUseCase uses it for its URL.
	 */
	public static final UxSchemaScheduleQueryMeta SchemaSchedule = new UxSchemaScheduleQueryMeta();

	private UxSchemaScheduleQueryMeta() {
		super(UxConsoleConstants.QueryName.SchemaSchedule);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringSchemasEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Optional at parse time; the query answers an empty uuid with PARAM_MISSING.
		String uuid = params.getStringParameter("uuid");
		return new UxSchemaScheduleQuery(this, params.getRequestId(), uuid);
	}

	/**
	 * Link that reopens one schedule.
	 */
	public UxUrl createQueryUrl(@Nullable String uuid) {
		return createQueryUrl().addParam("uuid", uuid);
	}

	/**
	 * Use case of one schedule, titled under the schedules list. With a null name the title falls
	 * back to String.valueOf(uuid).
	 */
	public static UxUseCase createUseCase(UxQueryContext context, @Nullable String uuid, @Nullable String name) {
		UxUrl url = SchemaSchedule.createQueryUrl(uuid);
		return new UxUseCaseBuilder(context, SchemaSchedule)
				.withId(UxAdminUseCaseName.SchemaSchedule)
				.withUrl(url)
				.withExtraTitle(new UxUseCaseTitle(context.getUseCase(UxAdminUseCaseName.SchemasSchedule), name != null ? name : String.valueOf(uuid),
						UxAdminUseCaseRepository.asBookmark(url)))
				.build(true);
	}
}
