/*
 * A report job that passes the snapshot master, the embedded snapshots and all other arguments
 * straight to its parent, adding no behaviour of its own.
 */
package rallemex.dorvefen.server.request.processor.print;

import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportSnapshotData;
import rallemex.dorvefen.pub.principal.OlapPrincipal;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class DorveFenPrintReportJob extends DorveFenAbstractPrintReportJob {
    public DorveFenPrintReportJob(DorveFenPrintService printService, String requestUUID, OlapPrincipal principal, @Nullable String rootVersion, int timeout, DorveFenPrintJobCommandLine commandLine, @Nullable String optionsJS, OlapDocsReportSnapshotData master, @Nullable List<OlapDocsReportSnapshotData> embeddeds) {
        super(printService, requestUUID, principal, rootVersion, timeout, commandLine, optionsJS, master, embeddeds);
    }
}
