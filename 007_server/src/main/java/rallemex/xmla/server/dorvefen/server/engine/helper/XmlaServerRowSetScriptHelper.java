/*
 * Converts the outcome of a script run, one result per statement, into a single XMLA row set. A
 * script-level error is rethrown as a proxy exception. Otherwise the statement results are handed,
 * with the babylon service taken from the engine request context, to a script row set.
 */
package rallemex.xmla.server.dorvefen.server.engine.helper;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.ICdException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.xmla.model.proxy.XmlaProxyException;
import rallemex.xmla.model.rowset.IXmlaRowSet;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxyException;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaScriptRowSet;

import java.util.List;

public class XmlaServerRowSetScriptHelper extends XmlaServerHelper {

    private OlapResScriptDataSet result;

    public XmlaServerRowSetScriptHelper(OlapResScriptDataSet result) {
        this.result = result;
    }

    public IXmlaRowSet process(XmlaQueryContext context, String statement, Boolean flattened) throws XmlaProxyException {
        ICdException error = result.getError();
        // Checked before the statement results are read, so a failed script yields no row set at
        // all.
        if (error != null) throw new XmlaServerProxyException(error);

        List<OlapResStatementDataSet> results = result.getStatementResults();
        return convertToStatementRowSet(context, results);
    }

    private IXmlaRowSet convertToStatementRowSet(XmlaQueryContext context, List<OlapResStatementDataSet> results) {
        // Both the data set and row set script paths take the babylon service from this same
        // request context.
        OlapEngineRequestContext engineRequestContext = context.getOlapEngineRequestContext();
        CdBabylonService babylon = engineRequestContext.getBabylonService();
        return new XmlaScriptRowSet(babylon, results);
    }

}
