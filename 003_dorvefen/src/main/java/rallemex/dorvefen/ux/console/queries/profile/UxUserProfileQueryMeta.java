/*
 * Describes the user profile query, which is always authorized, has its URL under the admin API,
 * and parses into a UxUserProfileQuery carrying only the request id. When the auth service is
 * editable, it offers actions to upload and delete the profile photo and a single png upload
 * description. The static createAction and createUseCase let other queries, such as the console
 * init query, put a profile entry in the user menu.
 */
package rallemex.dorvefen.ux.console.queries.profile;

import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.file.UxFileUploadCardinality;
import rallemex.dorvefen.ux.common.file.UxFileUploadMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.url.UxUrlConstants;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseBuilder;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.console.queries.upload.UxFileType;
import rallemex.dorvefen.ux.console.queries.upload.UxUploadFileQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxUserProfileQueryMeta extends UxConsoleQueryMeta {
  /**
   * Shared instance used by the static factories as the meta for the action and use case they
   * build.
   */
  public static final UxUserProfileQueryMeta UserProfile = new UxUserProfileQueryMeta();

  protected UxUserProfileQueryMeta() {
    super(UxConsoleConstants.QueryName.UserProfile);
  }

  @Override
  public boolean isAuthorized(UxQueryContext context) {
    return true;
  }

  @Override
  public UxUrl createQueryUrl() {
    return UxUrlConstants.API_URL_ADMIN.addPart(queryName.name());
  }

  @Override
  public List<UxAction> createActions(UxQueryContext context) {
    // Without an editable auth service the returned list is empty; otherwise it holds the photo
    // upload and photo delete actions in that order.
    List<UxAction> actions = UxArrays.asList(new UxAction[0]);
    if (context.isAuthServiceEditable()) {
      actions.add(UxUploadFileQueryMeta.createActionForUserProfilePhoto(context, null));
      actions.add(UxDeleteUserProfilePhotoQueryMeta.createAction(context));
    }
    return actions;
  }

  @Override
  @Nullable
  public UxFileUploadMeta createFileUpload(UxQueryContext context) {
    // Since isAuthorized here always returns true, the upload query's own authorization decides.
    // When it refuses, null is returned and no upload is offered.
    if (isAuthorized(context) && UxUploadFileQueryMeta.UploadFile.isAuthorized(context)) {
      UxBabylonService babylon = context.getUxBabylonService();
      String okCancel = babylon.translate("action.caption.UploadFile.SCHEMAS_SCHEDULE.okCancel");
      return new UxFileUploadMeta(UxFileUploadCardinality.SINGLE, UxFileType.USER_PROFILE_PHOTO, "png", okCancel);
    }
    return null;
  }

  @Override
  public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
    return new UxUserProfileQuery(this, params.getRequestId());
  }

  @Nullable
  public static UxAction createAction(UxQueryContext context) {
    // The profile action is offered only when the auth service is editable and the user is not
    // anonymous; in every other case callers get null and leave it out of the menu.
    if (context.isAuthServiceEditable() && !context.isAnonymous()) {
      UxUseCase useCase = createUseCase(context);
      return new UxActionBuilder(context, UserProfile)
          .withUseCase(useCase)
          .build();
    }
    return null;
  }

  public static UxUseCase createUseCase(UxQueryContext context) {
    // The use case takes its id from the admin use case names, so the profile entry is identified
    // by that name.
    return new UxUseCaseBuilder(context, UserProfile)
        .withId(UxAdminUseCaseName.UserProfile)
        .build(true);
  }
}
