package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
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
 * Meta of the SchemaInfo query.
 */
public class UxSchemaInfoQueryMeta extends UxAbstractSchemaQueryMeta {

	/**
	 * The constructor is private, so this is the only instance of this meta.
	 */
	public static final UxSchemaInfoQueryMeta SchemaInfo = new UxSchemaInfoQueryMeta();

	private UxSchemaInfoQueryMeta() {
		super(UxConsoleConstants.QueryName.SchemaInfo);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// schemaName is read with getExistingStringParameter, and the query uses it as non-null,
		// unlike the nullable parameters of the other schema queries.
		String schemaName = params.getExistingStringParameter("schemaName");
		return new UxSchemaInfoQuery(this, params.getRequestId(), schemaName);
	}

	/**
	 * schemaFile is nullable and is handed to addParam as given.
	 */
	public UxUrl createQueryUrl(String schemaName, @Nullable String schemaFile) {
		return createQueryUrl()
				.addParam("schemaName", schemaName)
				.addParam("schemaFile", schemaFile);
	}

	/**
	 * The info page of a loaded or unloaded schema, shown under the list it was opened from
	 * (loaded schemas unless told otherwise).
	 */
	public static UxUseCase createUseCaseForLoadedUnloaded(UxQueryContext context, OlapSchemaInformation schema,
			@Nullable UxAdminUseCaseName parent, @Nullable String schemaFile) {
		// The URL also serves as the bookmark, so a bookmark reopens this same schema page.
		UxUrl url = SchemaInfo.createQueryUrl(schema.getName(), schemaFile);
		// A null parent means the page is titled under the loaded schemas list.
		UxAdminUseCaseName parentName = parent != null ? parent : UxAdminUseCaseName.LoadedSchemas;
		return new UxUseCaseBuilder(context, SchemaInfo)
				.withId(UxAdminUseCaseName.SchemaInfo)
				.withUrl(url)
				.withExtraTitle(new UxUseCaseTitle(context.getUseCase(parentName), schema.getName(),
						UxAdminUseCaseRepository.asBookmark(url)))
				.build(true);
	}
}
