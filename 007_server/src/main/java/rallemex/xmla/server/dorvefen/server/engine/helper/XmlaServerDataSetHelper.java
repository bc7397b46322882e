/*
 * Turns one engine statement result into an XMLA multidimensional data set, choosing the form of
 * the response from the kind of result. A blank result or a command result yields a fixed data
 * set. A select result is wrapped with the locale, the name context and options built from the
 * query context and statement text. Any other kind of result is rejected with an exception.
 */
package rallemex.xmla.server.dorvefen.server.engine.helper;

import rallemex.common.lang.CdXmlaOptions;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.mddataset.XmlaBlankMDDataSet;
import rallemex.xmla.model.proxy.XmlaProxyException;
import rallemex.xmla.server.dorvefen.mddataset.XmlaMDDataSet;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxyException;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaCommandMDDataSet;

public class XmlaServerDataSetHelper extends XmlaServerHelper {

    private OlapResStatementDataSet result;

    public XmlaServerDataSetHelper(OlapResStatementDataSet result) {
        this.result = result;
    }

    public IXmlaMDDataSet process(XmlaQueryContext context, String statement) throws XmlaProxyException {
        // Blank and command checks run before the type test, so a select result flagged blank or
        // command still gets the fixed data set.
        if (result.isBlank()) return new XmlaBlankMDDataSet();
        else if (result.isCommand()) return new XmlaCommandMDDataSet();
        else if (result instanceof OlapResSelectStatementDataSet) {
            OlapResSelectStatementDataSet selectResult = ((OlapResSelectStatementDataSet) result);
            // The select result is stored on the context only when the context asks for it.
            if (context.isKeepLastResult()) context.setLastResult(selectResult);
            // Options depend on both the query context and the raw statement text.
            CdXmlaOptions options = XmlaServerProxy.setupOptions(context, statement);
            return new XmlaMDDataSet(context.getLocale(), selectResult.getNameContext(), options,
                    selectResult
            );
        } else throw new XmlaServerProxyException("XMLA internal error : MDX statement not supported (md-dataset)!");
    }

}
