/*
 * Runs a print request whose page geometry comes from a named paper size in the server print
 * configuration, then hands the result to a subclass's doExecute. execute first checks that a
 * print service exists. It then looks up the paper size by name and reads width and height for the
 * requested orientation, along with the configured screen zoom and dpi. The subclass receives
 * these strings together with the timeout and the user principal. Checked failures raised by the
 * subclass become GVI error responses here.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.request.common.GviGenericErrorResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.server.request.processor.print.paper.DorveFenPaperSize;
import rallemex.dorvefen.server.request.processor.print.paper.DorveFenPaperSizes;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import org.jetbrains.annotations.Nullable;

public abstract class GviPrintQuery extends GviQuery {
    protected final int timeout;
    /**
     * Key into the configured paper sizes. An unknown name is treated as a configuration error.
     */
    protected final String pageSize;
    protected final String pageOrientation;
    @Nullable
    protected final String optionsJS;

    public GviPrintQuery(final DataSourceParameters dsParameters, final String uuid,
                         final int timeout, final String pageSize, final String pageOrientation, @Nullable final String optionsJS) {
        super(dsParameters, uuid);

        this.timeout = timeout;
        this.pageSize = pageSize;
        this.pageOrientation = pageOrientation;
        this.optionsJS = optionsJS;
    }

    @Override
    public abstract String getUserFriendlyTypeName();

    @Override
    @Nullable
    public String getSchema() {
        return null;
    }

    @Override
    public boolean isSchemaWrite() {
        return false;
    }

    @Override
    public GviResponse execute(final GviQueryContext queryContext) {
        final DorveFenServerRequestContext requestContext = queryContext.getDorveFenServerRequestContext();
        final DorveFenServerSessionContext sessionContext = requestContext.getSessionContext();

        final DorveFenPrintService printService = requestContext.getPrintService();
        if (printService == null) {
            return new GviGenericErrorResponse(dsParameters, new GviError(GviErrorCode.PRINT_NOT_ENABLED));
        }

        final DorveFenPaperSizes paperSizes = printService.getConfiguration().getPaperSizes();
        final DorveFenPaperSize paperSize = paperSizes.getPaperSize(pageSize);
        // An unknown paper size is logged and then thrown as a RuntimeException. Unlike the
        // checked failures below, it is not turned into a GVI error response, so it propagates to
        // the caller of execute.
        if (paperSize == null) {
            OlapLoggers.PRINT.error("configuration error: missing paper size [" + pageSize + "]");
            throw new RuntimeException("configuration error: missing paper size [" + pageSize + "]");
        }
        // Width and height are chosen by orientation, so the same paper name can give swapped
        // dimensions depending on pageOrientation.
        final String pageWidth = paperSize.getWidth(pageOrientation);
        final String pageHeight = paperSize.getHeight(pageOrientation);

        final String zoom = paperSizes.getZoom();
        final String dpi = paperSizes.getDpi();

        final OlapPrincipal principal = sessionContext.getUser();
        try {
            final GviResponse response = doExecute(queryContext, principal, printService, timeout, pageWidth, pageHeight, zoom, dpi);

            return response;
        }
        catch (TypeMismatchException ex) {
            OlapLoggers.GVI_REQUEST.error("GVI reporting error", ex);
            return asError(dsParameters,
                           new GviError(GviErrorCode.INTERNAL_ERROR, ex.getMessage()));
        }
        catch (InterruptedException expected) {
            return new GviGenericErrorResponse(dsParameters, new GviError(GviErrorCode.PRINT_ERROR, "cancelled"));
        }
    }

    protected abstract GviResponse doExecute(final GviQueryContext queryContext, final OlapPrincipal principal, final DorveFenPrintService printService,
                                             final int timeout, final String pageWidth, final String pageHeight,
                                             @Nullable final String screenZoom, @Nullable final String screenDpi)
            throws TypeMismatchException, InterruptedException;

}
