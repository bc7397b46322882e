/*
 * Runs a DMV query by parsing its SQL-like text into a system table, a list of projected columns
 * and a restriction tree, and then answering it from the matching discover rowset. fromRequest
 * must be called first, and it rejects anything outside the supported subset. execute asks for the
 * full rowset with no discover restrictions, keeps the rows that the restriction tree accepts, and
 * narrows the rowset definition to the selected columns.
 */
package rallemex.xmla.server.dorvefen.server.message.execute.dmv;

import rallemex.xmla.model.discover.IXmlaDiscover;
import rallemex.xmla.model.message.discover.XmlaDiscoverQuery;
import rallemex.xmla.model.message.execute.XmlaDmvStatementCommandQuery;
import rallemex.xmla.server.dorvefen.rowset.XmlaDiscoverRowSetFactory;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.discover.XmlaDiscoverRequestMethodCallers;
import rallemex.xmla.server.dorvefen.server.message.discover.XmlaDiscoverResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.ArrayConstructor;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

public class XmlaDmvStatement {
    private final XmlaDmvStatementCommandQuery request;
    private final XmlaDmvSystemTable sysTable;
    private final List<String> fields;
    private final XmlaDmvRestriction restrictions;

    public XmlaDmvStatement(XmlaDmvStatementCommandQuery request, XmlaDmvSystemTable sysTable, List<String> fields, XmlaDmvRestriction restrictions) {
        this.request = request;
        this.sysTable = sysTable;
        this.fields = fields;
        this.restrictions = restrictions;
    }

    public static XmlaDmvStatement fromRequest(XmlaDmvStatementCommandQuery request) throws JSQLParserException {
        String statement = request.getStatement();
        // The parsed statement must be a single plain SELECT whose FROM item is a table; any other
        // statement shape fails at these casts.
        var select = (PlainSelect) CCJSqlParserUtil.parse(statement);

        var table = (Table) select.getFromItem();

        // Matching is case-insensitive through lookupTable, so $SYSTEM.MDSCHEMA_CUBES resolves the
        // same way as the lowercase name.
        var sysTable = XmlaDmvSystemTable.lookupTable(table.getFullyQualifiedName());
        if (sysTable == null) {
            throw new JSQLParserException("Unexpected table [" + table.getFullyQualifiedName() + "]");
        }

        var fields = new ArrayList<String>();
        List<SelectItem<?>> columns = select.getSelectItems();
        // Every select item must be a single bracketed column such as [CUBE_NAME]; SELECT * or an
        // expression makes the whole statement fail. The names keep their select order and may
        // repeat.
        for (var column : columns) {
            var expr = column.getExpression();
            if (expr instanceof ArrayConstructor exprAC) {
                var items = exprAC.getExpressions();
                if (items.size() == 1) {
                    var item = (Expression) items.getFirst();
                    if (item instanceof Column itemC) {
                        fields.add(itemC.getColumnName());
                        continue;
                    }
                }
            }

            throw new JSQLParserException("Unexpected column expression [" + column + "]");
        }

        var restrictions = XmlaDmvRestriction.fromExpr(select.getWhere());

        return new XmlaDmvStatement(request, sysTable, fields, restrictions);
    }

    public XmlaDiscoverResponse execute(XmlaQueryContext context) {
        var rowSetName = sysTable.getRowSet();

        // Restrictions are not passed to discover; the empty list fetches every row, and filtering
        // happens in memory below.
        var discover = new XmlaDiscoverQuery(request.getClientUUID(), request.getSessionId(), rowSetName, Collections.emptyList(), request.getProperties());
        var rowSetData = XmlaDiscoverRequestMethodCallers.getDiscoverAnswer(context, discover);
        var rowSetDef = XmlaDiscoverRowSetFactory.getExisting(rowSetName);

        var rowSetDataF = new ArrayList<IXmlaDiscover>();
        for (var rowSetDatum : rowSetData) {
            // The rows that pass keep their discover order.
            var accepted = restrictions.accept(rowSetDef, rowSetDatum);
            if (accepted) {
                rowSetDataF.add(rowSetDatum);
            }
        }

        // The projection is applied to the definition only; the row objects are passed on whole.
        var rowSetDefF = rowSetDef.filter(fields);

        return new XmlaDiscoverResponse(true, request.getSessionId(), discover, rowSetDefF, rowSetDataF);
    }
}
