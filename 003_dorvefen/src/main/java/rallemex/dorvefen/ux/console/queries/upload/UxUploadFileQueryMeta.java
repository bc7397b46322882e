package rallemex.dorvefen.ux.console.queries.upload;

import rallemex.dorvefen.ux.UxActionContinuationKind;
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
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the UploadFile query.
 */
public class UxUploadFileQueryMeta extends UxConsoleQueryMeta {

	public static final UxUploadFileQueryMeta UploadFile = new UxUploadFileQueryMeta();

	private UxUploadFileQueryMeta() {
		super(UxConsoleConstants.QueryName.UploadFile);
	}

	/**
	 * The uploaded file is the body of the request, its name the "filename" parameter.
	 */
	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		UxFileType type = params.getExistingEnumParameter(UxFileType.class, "type");
		String filename = params.getExistingStringParameter("filename");
		// The whole params object goes into the query because the body and the optional name are
		// read only when it runs.
		return new UxUploadFileQuery(this, params.getRequestId(), params, type, filename);
	}

	private static UxAction createAction(UxQueryContext context, UxFileType type, UxField... params) {
		UxBabylonService babylon = context.getUxBabylonService();
		// The id joins the query name and the type, for example UploadFile.ALERTS_SCHEDULE, so
		// each upload action stays distinct. The caption key follows the same form.
		return new UxActionBuilder(context, UploadFile)
				.withId(UploadFile.queryName().name() + "." + type.name())
				.withCaption(babylon.translateActionCaption("UploadFile." + type.name()))
				.withUrl(UploadFile.createQueryUrl().addParam("type", type.name()))
				.withContinuation(UxActionContinuationKind.RESULT)
				.withParams(params)
				.build();
	}

	@Nullable
	public static UxAction createActionForAlerts(UxQueryContext context) {
		return createAction(context, UxFileType.ALERTS_SCHEDULE);
	}

	@Nullable
	public static UxAction createActionForReportingInstall(UxQueryContext context) {
		return createAction(context, UxFileType.REPORTING);
	}

	/**
	 * userName: the user whose photo is replaced, the current user when null.
	 */
	@Nullable
	public static UxAction createActionForUserProfilePhoto(UxQueryContext context, @Nullable String userName) {
		UxBabylonService babylon = context.getUxBabylonService();
		// The name field is prefilled with userName. When it comes back empty, the query uses the
		// user of the request.
		return createAction(context, UxFileType.USER_PROFILE_PHOTO,
				new UxField(babylon, "name", new UxFieldMeta(UxFieldTypes.STRING, false, true, false), new UxFieldValue(userName)));
	}
}
