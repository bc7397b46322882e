/*
 * Describes the alerts list query with a single shared instance, Alerts. It gives the scheduler
 * help URL, the toolbar actions and an optional single-file upload, and it parses requests into
 * UxAlertsQuery with the client's table options. createAction builds a navigation action to this
 * query only when the Alerts use case is present in the context.
 */
package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.file.UxFileUploadCardinality;
import rallemex.dorvefen.ux.common.file.UxFileUploadMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.url.UxUrlConstants;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.queries.refresh.UxRefreshQueryMeta;
import rallemex.dorvefen.ux.console.queries.upload.UxFileType;
import rallemex.dorvefen.ux.console.queries.upload.UxUploadFileQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxAlertsQueryMeta extends UxAbstractAlertsScheduleQueryMeta {

  /**
   * createAction uses this shared instance. The constructor is protected, so subclasses can still
   * create their own.
   */
  public static final UxAlertsQueryMeta Alerts = new UxAlertsQueryMeta();

  protected UxAlertsQueryMeta() {
    super(UxConsoleConstants.QueryName.Alerts);
  }

  @Override
  @Nullable
  public UxUrl helpUrl() {
    return UxUrlConstants.HELP_ALERT_SCHEDULER;
  }

  @Override
  public List<UxAction> createActions(final UxQueryContext context) {
    // Five actions in a fixed order: refresh, create alert, alerts file, download alerts file, and
    // upload for alerts.
    return UxArrays.asList(new UxAction[]{UxRefreshQueryMeta.createAction(context),
                                          UxCreateAlertQueryMeta.createAction(context),
                                          UxAlertsFileQueryMeta.createAction(context),
                                          UxDownloadAlertsFileQueryMeta.createAction(context),
                                          UxUploadFileQueryMeta.createActionForAlerts(context)}
    );
  }

  @Override
  @Nullable
  public UxFileUploadMeta createFileUpload(final UxQueryContext context) {
    // Upload is offered only when the context is authorized for both this query and the upload
    // query. Otherwise null is returned and no upload is described.
    if (isAuthorized(context) && UxUploadFileQueryMeta.UploadFile.isAuthorized(context)) {
      final UxBabylonService babylon = context.getUxBabylonService();
      final String okCancel = babylon.translate("action.caption.UploadFile.ALERTS_SCHEDULE.okCancel");
      // One file of type ALERTS_SCHEDULE, with the extension taken from DorveFenSchedulerKind and
      // a translated ok/cancel caption.
      return new UxFileUploadMeta(UxFileUploadCardinality.SINGLE, UxFileType.ALERTS_SCHEDULE, DorveFenSchedulerKind.fileExtension(), okCancel);
    } else {
      return null;
    }
  }

  @Override
  public UxQuery parseQuery(final UxServerRequestParams params) throws UxQueryParserException {
    final UxTableOptions tableOptions = params.getTableOptions();
    // The table options go straight to UxAlertsQuery, which accepts null.
    return new UxAlertsQuery(this, params.getRequestId(), tableOptions);
  }

  @Nullable
  public static UxAction createAction(final UxQueryContext context) {
    // When the context has no Alerts use case, no action is built and the caller gets null.
    final UxUseCase useCase = context.getUseCase(UxAdminUseCaseName.Alerts);
    if (useCase == null) {
      return null;
    }
    return new UxActionBuilder(context, Alerts).withUseCase(useCase).build();
  }

}
