package rallemex.xmla.model.proxy;

import rallemex.xmla.model.annotation.XmlaAnRowSet;
import rallemex.xmla.model.discover.IXmlaDBSchemaCatalogs;
import rallemex.xmla.model.discover.IXmlaDBSchemaTables;
import rallemex.xmla.model.discover.IXmlaDMSchemaMiningModels;
import rallemex.xmla.model.discover.IXmlaDiscoverCsdlMetaData;
import rallemex.xmla.model.discover.IXmlaDiscoverDataSources;
import rallemex.xmla.model.discover.IXmlaDiscoverInstance;
import rallemex.xmla.model.discover.IXmlaDiscoverLiteral;
import rallemex.xmla.model.discover.IXmlaDiscoverProperties;
import rallemex.xmla.model.discover.IXmlaDiscoverSchemaRowSet;
import rallemex.xmla.model.discover.IXmlaDiscoverXmlMetaData;
import rallemex.xmla.model.discover.IXmlaMDSchemaAction;
import rallemex.xmla.model.discover.IXmlaMDSchemaCube;
import rallemex.xmla.model.discover.IXmlaMDSchemaDimension;
import rallemex.xmla.model.discover.IXmlaMDSchemaFunction;
import rallemex.xmla.model.discover.IXmlaMDSchemaHierarchy;
import rallemex.xmla.model.discover.IXmlaMDSchemaKPI;
import rallemex.xmla.model.discover.IXmlaMDSchemaLevel;
import rallemex.xmla.model.discover.IXmlaMDSchemaMeasure;
import rallemex.xmla.model.discover.IXmlaMDSchemaMeasureGroup;
import rallemex.xmla.model.discover.IXmlaMDSchemaMeasureGroupDimension;
import rallemex.xmla.model.discover.IXmlaMDSchemaMember;
import rallemex.xmla.model.discover.IXmlaMDSchemaProperty;
import rallemex.xmla.model.discover.IXmlaMDSchemaSet;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaRestriction;
import rallemex.xmla.model.rowset.IXmlaRowSet;

import java.util.List;

/**
 * What an XMLA server answers: sessions, discover rowsets (one method per rowset, marked with the
 * row interface it returns) and MDX statements.
 */
public interface IXmlaProxy<S extends IXmlaSessionContext, C extends IXmlaRequestContext<S>> {
    void onStarted(C context);

    S createSession(String uuid, C context, List<XmlaProperty> properties);

    void closeSession(C context, String sessionId);

    @XmlaAnRowSet(clazz = IXmlaDiscoverInstance.class)
    List<IXmlaDiscoverInstance> getDiscoverInstances(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaDiscoverDataSources.class)
    List<IXmlaDiscoverDataSources> getDiscoverDataSources(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaDBSchemaCatalogs.class)
    List<IXmlaDBSchemaCatalogs> getDiscoverDBSchemaCatalogs(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaDBSchemaTables.class)
    List<IXmlaDBSchemaTables> getDiscoverDBSchemaTables(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaDiscoverProperties.class)
    List<IXmlaDiscoverProperties> getDiscoverProperties(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaDiscoverSchemaRowSet.class)
    List<IXmlaDiscoverSchemaRowSet> getDiscoverSchemaRowSet(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaMDSchemaProperty.class)
    List<IXmlaMDSchemaProperty> getMDSchemaProperty(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaMDSchemaCube.class)
    List<IXmlaMDSchemaCube> getMDSchemaCube(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaMDSchemaDimension.class)
    List<IXmlaMDSchemaDimension> getMDSchemaDimension(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaMDSchemaHierarchy.class)
    List<IXmlaMDSchemaHierarchy> getMDSchemaHierarchy(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaMDSchemaLevel.class)
    List<IXmlaMDSchemaLevel> getMDSchemaLevel(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaMDSchemaMeasure.class)
    List<IXmlaMDSchemaMeasure> getMDSchemaMeasure(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaDiscoverLiteral.class)
    List<IXmlaDiscoverLiteral> getLiteral(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaMDSchemaMember.class)
    List<IXmlaMDSchemaMember> getMDSchemaMember(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaMDSchemaSet.class)
    List<IXmlaMDSchemaSet> getMDSchemaSet(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaMDSchemaKPI.class)
    List<IXmlaMDSchemaKPI> getMDSchemaKPI(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaMDSchemaMeasureGroup.class)
    List<IXmlaMDSchemaMeasureGroup> getMDSchemaMeasureGroup(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaMDSchemaMeasureGroupDimension.class)
    List<IXmlaMDSchemaMeasureGroupDimension> getMDSchemaMeasureGroupDimension(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaMDSchemaAction.class)
    List<IXmlaMDSchemaAction> getMDSchemaAction(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaDMSchemaMiningModels.class)
    List<IXmlaDMSchemaMiningModels> getDMSchemaMiningModels(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaDiscoverXmlMetaData.class)
    List<IXmlaDiscoverXmlMetaData> getXmlMetaData(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaDiscoverCsdlMetaData.class)
    List<IXmlaDiscoverCsdlMetaData> getCsdlMetaData(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    @XmlaAnRowSet(clazz = IXmlaMDSchemaFunction.class)
    List<IXmlaMDSchemaFunction> getDiscoverDBSchemaFunctions(C context, List<XmlaRestriction> restrictions, List<XmlaProperty> properties)
            throws XmlaProxyException;

    IXmlaMDDataSet executeMDXStatement(C context, String statement, List<XmlaProperty> properties) throws XmlaProxyException;

    IXmlaRowSet executeMDXStatementAsRowSet(C context, String statement, List<XmlaProperty> properties)
            throws XmlaProxyException;
}
