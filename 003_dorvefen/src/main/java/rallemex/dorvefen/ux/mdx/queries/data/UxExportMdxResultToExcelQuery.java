/*
 * Turns MDX result data sent by the console into an Excel file attachment. The raw data string
 * goes to the pivot-table formatting helper with default data source parameters, the excel format
 * and the "mdx-export" label. The filename and bytes it produces are wrapped as a binary file
 * reply. An IOException during formatting is logged and returned as a FILE_IO_ERROR reply.
 */
package rallemex.dorvefen.ux.mdx.queries.data;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.exception.CdError;
import rallemex.common.gvi.GviConstants;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.gvi.request.common.GviExcelResponse;
import rallemex.dorvefen.server.gvi.request.formatdata.GviFormatPivotTableDataHelper;
import rallemex.dorvefen.ux.admin.queries.utils.UxFileWrapper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentReply;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQuery;

import java.io.IOException;
import java.io.Serializable;

public class UxExportMdxResultToExcelQuery extends UxMdxConsoleQuery {
  /**
   * The "data" request parameter exactly as parsed by the meta class, handed to the formatter
   * without changes.
   */
  private final String data;

  protected UxExportMdxResultToExcelQuery(UxQueryMeta meta, OlapRequestId requestId, String data) {
    super(meta, requestId);
    this.data = data;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    final DataSourceParameters dsParams = DataSourceParameters.getDefaultDataSourceParameters();
    final GviFormatPivotTableDataHelper dataHelper = new GviFormatPivotTableDataHelper(queryContext,
                                                                                       dsParams,
                                                                                       GviConstants.DataFormat.excel,
                                                                                       "mdx-export",
                                                                                       data
    );

    try {
      final GviExcelResponse formatted = dataHelper.formatData();
      final String filename = formatted.getFilename();
      final byte[] xls = formatted.getXls();
      // The MIME type is fixed for every export, whatever filename the formatter returns.
      final String mimeType = "application/vnd.ms-excel";
      final UxFileWrapper wrapper = UxFileWrapper.forBinary(filename, xls, mimeType);

      // The reply carries the file wrapper as its attachment, with null passed as the second
      // argument.
      return new UxAttachmentReply(wrapper, null);
    } catch (IOException unlikely) {
      OlapLoggers.UX_REQUEST.error("[UX] MDX result export to Excel error", unlikely);
      // The exception's localized message is the single argument of the error, so the client sees
      // the formatter's own message text.
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, new Serializable[]{unlikely.getLocalizedMessage()}));
    }
  }
}
