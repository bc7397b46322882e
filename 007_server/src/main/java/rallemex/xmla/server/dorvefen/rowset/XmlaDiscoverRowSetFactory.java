/*
 * Builds one row set for each listed discover interface when the class loads, and indexes it by
 * the GUID and by the name taken from the interface's class-level annotation. For each public
 * method, compile turns a single-column annotation into a validated column and a multi-column
 * annotation into a column for member properties. It then orders the columns, checks that every
 * restrictionOrder name refers to an existing restrictable column, registers the sortedBy columns
 * and stores the row set. Callers fetch a row set by name through getExisting, and any setup error
 * surfaces as an exception from compile.
 */
package rallemex.xmla.server.dorvefen.rowset;

import rallemex.common.exception.CdRuntimeException;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDefs;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.discover.IXmlaDBSchemaCatalogs;
import rallemex.xmla.model.discover.IXmlaDBSchemaTables;
import rallemex.xmla.model.discover.IXmlaDMSchemaMiningModels;
import rallemex.xmla.model.discover.IXmlaDiscover;
import rallemex.xmla.model.discover.IXmlaDiscoverCsdlMetaData;
import rallemex.xmla.model.discover.IXmlaDiscoverDataSources;
import rallemex.xmla.model.discover.IXmlaDiscoverInstance;
import rallemex.xmla.model.discover.IXmlaDiscoverKeyword;
import rallemex.xmla.model.discover.IXmlaDiscoverLiteral;
import rallemex.xmla.model.discover.IXmlaDiscoverProperties;
import rallemex.xmla.model.discover.IXmlaDiscoverSchemaRowSet;
import rallemex.xmla.model.discover.IXmlaDiscoverXmlMetaData;
import rallemex.xmla.model.discover.IXmlaMDSchemaAction;
import rallemex.xmla.model.discover.IXmlaMDSchemaCube;
import rallemex.xmla.model.discover.IXmlaMDSchemaDimension;
import rallemex.xmla.model.discover.IXmlaMDSchemaFunction;
import rallemex.xmla.model.discover.IXmlaMDSchemaHierarchy;
import rallemex.xmla.model.discover.IXmlaMDSchemaInputDataSource;
import rallemex.xmla.model.discover.IXmlaMDSchemaKPI;
import rallemex.xmla.model.discover.IXmlaMDSchemaLevel;
import rallemex.xmla.model.discover.IXmlaMDSchemaMeasure;
import rallemex.xmla.model.discover.IXmlaMDSchemaMeasureGroup;
import rallemex.xmla.model.discover.IXmlaMDSchemaMeasureGroupDimension;
import rallemex.xmla.model.discover.IXmlaMDSchemaMember;
import rallemex.xmla.model.discover.IXmlaMDSchemaProperty;
import rallemex.xmla.model.discover.IXmlaMDSchemaSet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlaDiscoverRowSetFactory {
    /**
     * The discover interfaces, in the order they are compiled and returned by
     * getXmlSupportedClasses.
     */
    private static final List<Class<? extends IXmlaDiscover>> types = new ArrayList<>();
    private static final Map<String, XmlaDiscoverRowSet> typesByGuid = new HashMap<>();
    private static final Map<String, XmlaDiscoverRowSet> typesByNames = new HashMap<>();

    static {
        // Runs when the class is first initialized; an exception thrown by compile here makes
        // class initialization fail and leaves the factory unusable.
        addAnnotatedClasses();

        for (Class<? extends IXmlaDiscover> type : types) {
            compile(type);
        }
    }

    private static void addAnnotatedClasses() {
        types.add(IXmlaMDSchemaFunction.class);

        types.add(IXmlaDBSchemaCatalogs.class);
        types.add(IXmlaDBSchemaTables.class);
        types.add(IXmlaDiscoverDataSources.class);
        types.add(IXmlaDiscoverProperties.class);
        types.add(IXmlaDiscoverSchemaRowSet.class);
        types.add(IXmlaDiscoverInstance.class);
        types.add(IXmlaDiscoverKeyword.class);
        types.add(IXmlaDiscoverLiteral.class);

        types.add(IXmlaMDSchemaAction.class);
        types.add(IXmlaMDSchemaCube.class);
        types.add(IXmlaMDSchemaDimension.class);
        types.add(IXmlaMDSchemaHierarchy.class);
        types.add(IXmlaMDSchemaInputDataSource.class);
        types.add(IXmlaMDSchemaKPI.class);
        types.add(IXmlaMDSchemaLevel.class);
        types.add(IXmlaMDSchemaMeasure.class);
        types.add(IXmlaMDSchemaMeasureGroup.class);
        types.add(IXmlaMDSchemaMeasureGroupDimension.class);
        types.add(IXmlaMDSchemaMember.class);
        types.add(IXmlaMDSchemaSet.class);
        types.add(IXmlaMDSchemaProperty.class);

        types.add(IXmlaDMSchemaMiningModels.class);

        types.add(IXmlaDiscoverXmlMetaData.class);
        types.add(IXmlaDiscoverCsdlMetaData.class);
    }

    public static void compile(Class<? extends IXmlaDiscover> type) {

        XmlaAnDiscoverType xmlaClazzAn = type.getAnnotation(XmlaAnDiscoverType.class);
        if (xmlaClazzAn == null) {
            throw new CdRuntimeException("[" + type.getName() + "] should be annotated with 'XmlaAnDiscoverType'");
        }

        // getMethods returns the public methods, inherited ones included, in no fixed order; the
        // position sort in onFinish is what orders the columns.
        Method[] methods = type.getMethods();
        XmlaDiscoverRowSet rowSet = new XmlaDiscoverRowSet(type, xmlaClazzAn);

        for (Method method : methods) {

            XmlaAnDef xmlaRowAn = method.getAnnotation(XmlaAnDef.class);
            // A method with XmlaAnDef is checked before it is added, so a bad getter stops the
            // build. XmlaAnDef takes precedence over XmlaAnDefs on the same method.
            if (xmlaRowAn != null) {
                IXmlaDiscoverRowSetColumn rowColumn = new XmlaDiscoverRowSetColumn(xmlaRowAn, method);
                rowColumn.checkConsistency();

                rowSet.add(rowColumn);
            } else {
                XmlaAnDefs xmlaRowAnDefs = method.getAnnotation(XmlaAnDefs.class);
                if (xmlaRowAnDefs != null) {
                    // The multiple column keeps a reference to the row set so it can look up the
                    // fixed column names later; it gets no consistency check.
                    XmlaDiscoverRowSetMultipleColumn rowColumn = new XmlaDiscoverRowSetMultipleColumn(rowSet, xmlaRowAnDefs, method);

                    rowSet.add(rowColumn);
                }
            }
        }

        rowSet.onFinish();

        for (String restriction : xmlaClazzAn.restrictionOrder()) {
            // Each restrictionOrder name must exist and be restrictable; the multiple column is
            // never restrictable, so naming it fails.
            IXmlaDiscoverRowSetColumn row = rowSet.getColumnByName(restriction);
            if (row == null) {
                throw new CdRuntimeException("restrictionOrder name [" + restriction + "] not found in row list");
            }
            if (row.isNotRestrictable()) {
                throw new CdRuntimeException("restrictionOrder name [" + restriction + "] defined on a non restrictable row");
            }
        }

        String[] restrictionColumnNames = xmlaClazzAn.sortedBy();
        for (String columnName : restrictionColumnNames) {
            // addSortedColumn throws for a name that matches no column.
            rowSet.addSortedColumn(columnName);
        }

        String guid = xmlaClazzAn.guid();

        // A repeated GUID fails with an error naming both interfaces. By that point put has
        // already stored the new row set, and calling compile again for an interface that is
        // already compiled takes this path.
        XmlaDiscoverRowSet old = typesByGuid.put(guid, rowSet);
        if (old != null) {
            throw new CdRuntimeException("Duplicated GUID [" + guid + "] [" + type.getSimpleName() + "] in [" + old.getType().getSimpleName() + "]");
        }
        // A repeated name replaces the earlier entry without error.
        typesByNames.put(xmlaClazzAn.name(), rowSet);
    }

    public static List<Class<? extends IXmlaDiscover>> getXmlSupportedClasses() {
        return Collections.unmodifiableList(types);
    }

    /**
     * Throws instead of returning null when the name is unknown.
     */
    public static XmlaDiscoverRowSet getExisting(String name) {
        XmlaDiscoverRowSet value = typesByNames.get(name);

        if (value == null) {
            // An empty map means no row set was ever stored, so that case gets its own message.
            if (typesByNames.isEmpty()) {
                throw new CdRuntimeException("Missing XmlaDiscoverRowSetColumn, empty map, did you initialize this factory?");
            }
            throw new CdRuntimeException("Missing XmlaDiscoverRowSetColumn for [" + name + "]");
        }
        return value;
    }

}
