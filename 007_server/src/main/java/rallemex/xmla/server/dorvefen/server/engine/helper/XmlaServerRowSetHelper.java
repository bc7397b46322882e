/*
 * Turns one engine statement result into an XMLA row set. Blank and command results map to fixed
 * row sets, and a drillthrough result is wrapped directly. A select result is wrapped together
 * with the dimension permissions that apply to the caller, and finding them needs the schema and
 * cube the result came from. Any other kind of result is rejected with an exception.
 */
package rallemex.xmla.server.dorvefen.server.engine.helper;

import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.xmla.model.proxy.XmlaProxyException;
import rallemex.xmla.model.rowset.IXmlaRowSet;
import rallemex.xmla.model.rowset.XmlaBlankRowSet;
import rallemex.xmla.server.dorvefen.rowset.XmlaDrillthroughRowSet;
import rallemex.xmla.server.dorvefen.rowset.XmlaRowSet;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxyException;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaCommandRowSet;

public class XmlaServerRowSetHelper extends XmlaServerHelper {

    private OlapResStatementDataSet result;

    public XmlaServerRowSetHelper(OlapResStatementDataSet result) {
        this.result = result;
    }

    public IXmlaRowSet process(XmlaQueryContext context, String statement, Boolean flattened) throws XmlaProxyException {
        // Checked before the type tests, so blank or command flags win over the result's class.
        if (result.isBlank()) return new XmlaBlankRowSet();
        else if (result.isCommand()) return new XmlaCommandRowSet();
        else if (result instanceof OlapResSelectStatementDataSet) {
            OlapResSelectStatementDataSet dataSet = (OlapResSelectStatementDataSet) result;
            // The schema is fetched in READ lock mode by the name recorded on the result, then the
            // cube by the select result's cube name; both feed the permission lookup.
            OlapSchema olapSchema = XmlaServerProxy.getSchema(context, DorveFenSchemaAccessLockMode.READ, result.getSchemaName());
            OlapCube olapCube = XmlaServerProxy.getCube(context, olapSchema, dataSet.getCubeName());
            IOlapDimensionsPermission perms = XmlaServerProxy.getDimensionsPermissions(context, olapSchema, olapCube);
            // The flattened flag is passed through untouched to the row set.
            return new XmlaRowSet(dataSet, perms, flattened);
        } else if (result instanceof OlapResDrillthroughStatementDataSet) {
            // Drillthrough results need no schema, cube or permission lookup.
            return new XmlaDrillthroughRowSet(((OlapResDrillthroughStatementDataSet) result));
        } else throw new XmlaServerProxyException("XMLA internal error : MDX statement not supported (rowset)!");
    }

}
