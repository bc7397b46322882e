package rallemex.dorvefen.ux.admin.queries.reporting.printing;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportSnapshotData;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobCommandLineFromServer;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintReportJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.server.request.processor.print.paper.DorveFenPaperSize;
import rallemex.dorvefen.server.request.processor.print.paper.DorveFenPaperSizes;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.utils.UxFileWrapper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentReply;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * Prints a report on the print server (as the reporting does) and sends the PDF as an
 * attachment.
 */
public class UxReportingPrintReportQuery extends UxAdminQuery {

  private final OlapDocsReportSnapshotData report;
  private final String pageSize;
  private final String pageOrientation;
  private final int timeout;
  @Nullable
  private final String optionsJS;

  protected UxReportingPrintReportQuery(UxQueryMeta meta, OlapRequestId requestId, OlapDocsReportSnapshotData report, String pageSize,
                                        String pageOrientation, int timeout, @Nullable String optionsJS) {
    super(meta, requestId);
    this.report = report;
    this.pageSize = pageSize;
    this.pageOrientation = pageOrientation;
    this.timeout = timeout;
    this.optionsJS = optionsJS;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    DorveFenPrintService printService = queryContext.asServerRequestContext().getPrintService();
    // Checked first, so a missing or disabled print service never gets to parse the page size.
    if (printService == null || !printService.isPrintOnServerAvailable()) {
      return UxReply.error(queryContext, new GviError(GviErrorCode.PRINT_NOT_ENABLED));
    }
    DorveFenPaperSizes paperSizes = printService.getConfiguration().getPaperSizes();
    // Looked up by name in the configured sizes. An unknown name is a parameter error, and no job
    // is created.
    DorveFenPaperSize paperSize = paperSizes.getPaperSize(pageSize);
    if (paperSize == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "pageSize", pageSize));
    }
    // Zoom and dpi come from the configured paper sizes. Width and height come from the chosen
    // size for the requested orientation. The timeout goes through setupTimeout before reaching
    // the job.
    DorveFenPrintReportJob job = new DorveFenPrintReportJob(printService, queryContext.getRequestClientUUID(), queryContext.getSessionContext().getUser(),
        null, printService.setupTimeout(timeout), new DorveFenPrintJobCommandLineFromServer(paperSizes.getZoom(), paperSizes.getDpi(),
        paperSize.getWidth(pageOrientation), paperSize.getHeight(pageOrientation)), optionsJS, report, null);
    DorveFenPrintJobResult result;
    try {
      result = printService.execute(queryContext.getOlapBabylonService(), queryContext.getRequestStatusManager(), job);
    } catch (InterruptedException ex) {
      // The interrupt flag is set again so code further up still sees it, and the reply reports a
      // cancel.
      Thread.currentThread().interrupt();
      return UxReply.error(queryContext, CdError.create(UxErrorCode.CANCELLED));
    } finally {
      // The job is removed from the executing jobs on every exit: success, failure or interrupt.
      printService.removeExecutingJob(job.getUuid());
    }
    byte[] pdf = result.getAttachmentContentEx();
    // An error flag and a missing PDF both give PRINT_ERROR. String.valueOf turns a null error
    // into "null".
    if (result.isInError() || pdf == null) {
      return UxReply.error(queryContext, new GviError(GviErrorCode.PRINT_ERROR, String.valueOf(result.getError())));
    }
    // Without an attachment name, the report name plus ".pdf" is used, so "Sales" becomes
    // "Sales.pdf".
    String name = result.getAttachmentName() != null ? result.getAttachmentName() : report.reportName() + ".pdf";
    return new UxAttachmentReply(UxFileWrapper.forBinary(name, pdf, "application/pdf"), name);
  }
}
