package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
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
 * Meta of the BackupInfo query.
 */
public class UxBackupInfoQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxBackupInfoQueryMeta BackupInfo = new UxBackupInfoQueryMeta();

	private UxBackupInfoQueryMeta() {
		super(UxConsoleConstants.QueryName.BackupInfo);
	}

	/**
	 * Backups are a licensed feature.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return super.isAuthorized(context) && context.asServerRequestContext().isBackupLicensed();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Both parameters may be null; the query reports a missing one as FILE_NOT_FOUND, not as a
		// parse error.
		String schemaName = params.getStringParameter("schemaName");
		String backupName = params.getStringParameter("backupName");
		return new UxBackupInfoQuery(this, params.getRequestId(), schemaName, backupName);
	}

	public UxUrl createQueryUrl(@Nullable String schemaName, @Nullable String backupName) {
		return createQueryUrl().addParam("schemaName", schemaName).addParam("backupName", backupName);
	}

	/**
	 * The title is "schema / backup" under the Backups list. The URL doubles as the bookmark, so
	 * it reopens the same backup.
	 */
	public static UxUseCase createUseCase(UxQueryContext context, @Nullable String schemaName, @Nullable String backupName) {
		UxUrl url = BackupInfo.createQueryUrl(schemaName, backupName);
		return new UxUseCaseBuilder(context, BackupInfo)
				.withId(UxAdminUseCaseName.BackupInfo)
				.withUrl(url)
				.withExtraTitle(new UxUseCaseTitle(context.getUseCase(UxAdminUseCaseName.Backups), schemaName + " / " + backupName,
						UxAdminUseCaseRepository.asBookmark(url)))
				.build(true);
	}
}
