/*
 * Runs a print request against the server print service and turns the outcome into a GVI response,
 * with two ways to build it. The public constructor keeps a client command line and options
 * script, and execute sends it to the subclass's doExecute. The protected constructor keeps a
 * GviPrintParams bundle, and execute sends it to doExecuteMF instead. Which path runs depends only
 * on whether printParams is null, which the constructor fixes. execute also handles a missing
 * print service and turns checked failures into error responses, so subclasses only build and run
 * the job.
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
import rallemex.dorvefen.server.request.processor.print.paper.DorveFenPaperSizes;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Subclasses that use the GviPrintParams constructor must override doExecuteMF, because the base
 * version throws.
 */
public abstract class GviPrintExQuery extends GviQuery {
    protected final int timeout;
    /**
     * Holds the client-supplied options. The GviPrintParams constructor sets an empty map, so code
     * reading it on either path never sees null.
     */
    protected final Map<String, String> commandLine;
    @Nullable
    protected final String optionsJS;

    /**
     * Null on the client command-line path and non-null on the GviPrintParams path. execute
     * branches on this field.
     */
    @Nullable
    protected final GviPrintParams printParams;

    public GviPrintExQuery(final DataSourceParameters dsParameters, final String uuid,
                           final int timeout, final Map<String, String> commandLine, @Nullable final String optionsJS) {
        super(dsParameters, uuid);

        this.timeout = timeout;
        this.commandLine = commandLine;
        this.optionsJS = optionsJS;

        this.printParams = null;
    }

    protected GviPrintExQuery(final DataSourceParameters dsParameters, final String uuid, final GviPrintParams printParams) {
        super(dsParameters, uuid);

        // On the GviPrintParams path the timeout comes from the bundle, so the inherited timeout
        // field matches what the job will use.
        this.timeout = printParams.getTimeout();
        this.commandLine = Collections.emptyMap();
        this.optionsJS = null;

        this.printParams = printParams;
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

        // Zoom and dpi are read before the branch, so the print configuration must resolve on both
        // paths. Only doExecute receives them.
        final DorveFenPaperSizes paperSizes = printService.getConfiguration().getPaperSizes();
        final String zoom = paperSizes.getZoom();
        final String dpi = paperSizes.getDpi();

        final OlapPrincipal principal = sessionContext.getUser();

        try {
            final GviResponse response;
            // A null printParams means the public constructor built this query.
            if (printParams == null) {
                response = doExecute(queryContext, principal, printService, timeout, zoom, dpi);
            }
            else {
                response = doExecuteMF(queryContext, principal, printService, printParams);
            }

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
                                             final int timeout, @Nullable final String screenZoom, @Nullable final String screenDpi)
            throws TypeMismatchException, InterruptedException;

    /**
     * Default for the GviPrintParams path. It throws a RuntimeException that execute does not
     * catch, so any subclass reachable through the protected constructor has to override it.
     */
    protected GviResponse doExecuteMF(final GviQueryContext queryContext, final OlapPrincipal principal, final DorveFenPrintService printService,
                                      final GviPrintParams printParams)
            throws InterruptedException {
        throw new RuntimeException("internal error: unexpected print request (MF)");
    }

}
