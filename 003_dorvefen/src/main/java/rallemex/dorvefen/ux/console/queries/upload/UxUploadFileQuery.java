package rallemex.dorvefen.ux.console.queries.upload;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipalPhoto;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorException;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.alerts.UxAlertsQueryMeta;
import rallemex.dorvefen.ux.admin.queries.reporting.UxReportingHelper;
import rallemex.dorvefen.ux.admin.queries.reporting.UxReportingQueryMeta;
import rallemex.dorvefen.ux.admin.queries.scheduler.UxSchemasScheduleQueryMeta;
import rallemex.dorvefen.ux.admin.queries.users.UxUsersHelper;
import rallemex.dorvefen.ux.admin.queries.users.UxUsersQueryMeta;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxFileUploadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;
import rallemex.dorvefen.ux.console.UxConsoleQuery;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A file uploaded (the body of the request) for the page that offered it: the schedules of the
 * alerts or of the schemas, a reporting application to install or the photo of a user (the one
 * named, else the user of the request).
 */
public class UxUploadFileQuery extends UxConsoleQuery {

  private final UxServerRequestParams params;
  private final UxFileType type;
  private final String filename;

  protected UxUploadFileQuery(UxQueryMeta meta, OlapRequestId requestId, UxServerRequestParams params, UxFileType type, String filename) {
    super(meta, requestId);
    this.params = params;
    this.type = type;
    this.filename = filename;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The body stream is closed whichever branch runs, including when a branch throws.
    try (InputStream in = params.getInputStream()) {
      // There is no default branch, so a new UxFileType constant fails to compile until it gets a
      // case here.
      return switch (type) {
        case ALERTS_SCHEDULE -> UxAlertsQueryMeta.Alerts.isAuthorized(queryContext)
            ? importSchedules(queryContext, DorveFenSchedulerKind.ALERTS, in) : notAuthorized(queryContext);
        case SCHEMAS_SCHEDULE -> UxSchemasScheduleQueryMeta.SchemasSchedule.isAuthorized(queryContext)
            ? importSchedules(queryContext, DorveFenSchedulerKind.SCHEMAS, in) : notAuthorized(queryContext);
        case REPORTING -> UxReportingQueryMeta.Reporting.isAuthorized(queryContext)
            ? installReporting(queryContext, in) : notAuthorized(queryContext);
        // The photo branch checks its rights itself, because users may replace their own photo
        // without the Users permission.
        case USER_PROFILE_PHOTO -> saveUserPhoto(queryContext, in);
      };
    } catch (IOException ex) {
      // Any IOException, from reading the body or from the temp file, ends here as FILE_IO_ERROR.
      OlapLoggers.UX_REQUEST.error("[UX] upload [" + type + "] [" + filename + "] error", ex);
      return UxFileUploadReply.error(CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()).asMessage(queryContext.getOlapBabylonService()));
    }
  }

  /**
   * Errors in the definitions are replied as validation results, not as an I/O error.
   */
  private UxReply importSchedules(UxQueryContext queryContext, DorveFenSchedulerKind kind, InputStream in) {
    try {
      queryContext.getScheduler(kind).importAndScheduleDefinition(queryContext.asRuntimeContext(), null, in);
      return UxFileUploadReply.success();
    } catch (DorveFenSchedulerDefinitionErrorException ex) {
      OlapLoggers.SCHEDULER.error(kind.logName() + " upload definitions file error", ex);
      return UxFileUploadReply.error(UxUtils.setupValidationResult(queryContext, queryContext.getOlapBabylonService(), ex.getError()));
    }
  }

  private UxReply installReporting(UxQueryContext queryContext, InputStream in) throws IOException {
    // Only the last part of the uploaded name is kept, so the temp file stays in the tmp
    // directory. For example, a/b/rep.zip gives upload-<random>-rep.zip.
    File zip = File.createTempFile("upload-", "-" + new File(filename).getName(), queryContext.getResolvedDirectories().getTmpDirectory());
    try {
      // createTempFile has already made the empty file, so without REPLACE_EXISTING the copy would
      // fail on it.
      Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return UxReportingHelper.installReporting(queryContext, params, filename, zip);
    } finally {
      // The temp file is removed whether the install succeeds or throws.
      Files.deleteIfExists(zip.toPath());
    }
  }

  private UxReply saveUserPhoto(UxQueryContext queryContext, InputStream in) throws IOException {
    String userName = params.getStringParameter("name");
    // An empty or absent name means the user of the request.
    if (CdStringUtils.isEmpty(userName)) {
      userName = queryContext.getUserName();
    }
    boolean other = !queryContext.getAuthenticationService().isSameUser(queryContext.getSessionContext().getUser(), userName);
    // Any photo change needs an editable authentication service. Changing another user's photo
    // also needs the Users permission.
    if (!queryContext.isAuthServiceEditable() || (other && !UxUsersQueryMeta.Users.isAuthorized(queryContext))) {
      return notAuthorized(queryContext);
    }
    OlapUserDefinition user = queryContext.getAuthenticationService().getUserDefinitionByName(userName);
    if (user == null) {
      return UxFileUploadReply.error(CdError.create(UxErrorCode.USER_UNKNOWN, userName).asMessage(queryContext.getOlapBabylonService()));
    }
    // The MIME type comes from the extension of the uploaded name. The whole body is read into
    // memory.
    OlapPrincipalPhoto photo = new OlapPrincipalPhoto(queryContext.getMimeTypeByExtension(filename), in.readAllBytes());
    UxValidationResult errors = UxUsersHelper.saveUserPhoto(queryContext, user, photo);
    return errors != null ? UxFileUploadReply.error(errors) : UxFileUploadReply.success();
  }

  private UxReply notAuthorized(UxQueryContext queryContext) {
    // The argument has the same form as the action id, for example UploadFile.REPORTING.
    return UxFileUploadReply.error(CdError.create(UxErrorCode.NOT_AUTHORIZED, meta.queryName().name() + "." + type.name())
        .asMessage(queryContext.getOlapBabylonService()));
  }
}
