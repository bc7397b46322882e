/*
 * Converts the outcome of a script run, which holds one result per statement, into a single XMLA
 * data set. A script-level error stops the conversion and is rethrown as a proxy exception.
 * Otherwise the list of statement results is passed, with the babylon service from the engine
 * request context, to a script data set.
 */
package rallemex.xmla.server.dorvefen.server.engine.helper;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.ICdException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.proxy.XmlaProxyException;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxyException;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaScriptMDDataSet;

import java.util.List;

public class XmlaServerDataSetScriptHelper extends XmlaServerHelper {

    private OlapResScriptDataSet result;

    public XmlaServerDataSetScriptHelper(OlapResScriptDataSet result) {
        this.result = result;
    }

    public IXmlaMDDataSet process(XmlaQueryContext context, String statement) throws XmlaProxyException {
        ICdException error = result.getError();
        // Checked before the statement results are read, so a failed script never produces a data
        // set.
        if (error != null) throw new XmlaServerProxyException(error);

        List<OlapResStatementDataSet> results = result.getStatementResults();
        return convertToStatementDataSet(context, results);
    }

    private IXmlaMDDataSet convertToStatementDataSet(XmlaQueryContext context, List<OlapResStatementDataSet> results) {
        OlapEngineRequestContext engineRequestContext = context.getOlapEngineRequestContext();
        // The babylon service comes from the engine request context, not from the script result.
        CdBabylonService babylon = engineRequestContext.getBabylonService();
        return new XmlaScriptMDDataSet(babylon, results);
    }

}
