/*
 * Answers XMLA Discover and Execute requests from the OLAP engine. Each IXmlaProxy method reads
 * the request's restrictions and properties and opens the catalog named by the Catalog property
 * under a schema lock. It then walks the cubes, dimensions, hierarchies, levels and members that
 * the current role's permissions expose, and turns each into a rowset bean. Static helpers pick
 * restriction and property values by name and convert XMLA properties into engine property
 * overrides. MDX execution reuses the compilation info already attached to the query context, then
 * hands the engine result to a processor that builds either a multidimensional dataset or a flat
 * rowset, while a proxy-owned session manager holds XMLA sessions.
 */
package rallemex.xmla.server.dorvefen.server.engine;

import rallemex.common.collection.CdCollections;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.ICdException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.lang.CdAbstractBitmapEnum;
import rallemex.common.lang.CdAbstractEnum;
import rallemex.common.lang.CdAbstractEnumHelper;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.utils.CdClassUtils;
import rallemex.common.utils.CdNetworkUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.configuration.component.properties.OlapPropertiesHelper;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.configuration.component.properties.OlapPropertyAccessType;
import rallemex.dorvefen.configuration.component.properties.OlapPropertyDescription;
import rallemex.dorvefen.configuration.component.properties.OlapPropertyDescriptions;
import rallemex.dorvefen.configuration.component.properties.OlapVisualMode;
import rallemex.dorvefen.enums.OlapLevelType;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.component.mdx.ICompilationInfo;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.component.naming.OlapRequestNamesContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapSchemaStaticSetFormulaEvaluationCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.permissions.IOlapCubePermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.entity.properties.member.OlapIntrinsicMemberProperties;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSetWrapper;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.action.OlapDrillthroughAction;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilterHelper;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.eval.select.IExecuteStatementInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.OlapExcelSetEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;
import rallemex.dorvefen.request.request.DorveFenRequest;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.discover.IXmlaDBSchemaCatalogs;
import rallemex.xmla.model.discover.IXmlaDBSchemaTables;
import rallemex.xmla.model.discover.IXmlaDMSchemaMiningModels;
import rallemex.xmla.model.discover.IXmlaDiscover;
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
import rallemex.xmla.model.discover.bean.XmlaDBSchemaCatalogsBean;
import rallemex.xmla.model.discover.bean.XmlaDiscoverCsdlMetaDataBean;
import rallemex.xmla.model.discover.bean.XmlaDiscoverDataSourcesBean;
import rallemex.xmla.model.discover.bean.XmlaDiscoverPropertiesBean;
import rallemex.xmla.model.discover.bean.XmlaDiscoverSchemaRowSetBean;
import rallemex.xmla.model.discover.bean.XmlaDiscoverXmlMetaDataBean;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaActionBean;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaCubeBean;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaDimensionBean;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaHierarchyBean;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaLevelBean;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaMeasureBean;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaMeasureGroupBean;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaMeasureGroupDimensionBean;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaMemberBean;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaMemberProperties;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaMemberProperty;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaMemberPropertyValue;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaPropertyBean;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaSetBean;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaRestriction;
import rallemex.xmla.model.message.property.XmlaDbpropMsmdFlattened2Property;
import rallemex.xmla.model.message.property.XmlaLocaleIdentifierProperty;
import rallemex.xmla.model.message.property.XmlaUntypedProperty;
import rallemex.xmla.model.message.property.XmlaVisualModeProperty;
import rallemex.xmla.model.proxy.IXmlaProxy;
import rallemex.xmla.model.proxy.XmlaProxyException;
import rallemex.xmla.model.rowset.IXmlaRowSet;
import rallemex.xmla.model.types.XmlaActionInvocation;
import rallemex.xmla.model.types.XmlaActionType;
import rallemex.xmla.model.types.XmlaCoordinateType;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaCubeType;
import rallemex.xmla.model.types.XmlaDimensionType;
import rallemex.xmla.model.types.XmlaHChapterElement;
import rallemex.xmla.model.types.XmlaLevelType;
import rallemex.xmla.model.types.XmlaLiteral;
import rallemex.xmla.model.types.XmlaMeasureAggregator;
import rallemex.xmla.model.types.XmlaMemberType;
import rallemex.xmla.model.types.XmlaPropertyAccessType;
import rallemex.xmla.model.types.XmlaPropertyCardinality;
import rallemex.xmla.model.types.XmlaPropertyOrigin;
import rallemex.xmla.model.types.XmlaPropertyType;
import rallemex.xmla.model.types.XmlaPropertyVisibility;
import rallemex.xmla.model.types.XmlaSetEvaluationContext;
import rallemex.xmla.model.types.XmlaSetScope;
import rallemex.xmla.model.types.XmlaTreeOp;
import rallemex.xmla.model.types.XmlaVisualMode;
import rallemex.xmla.server.dorvefen.mddataset.XmlaCellPropertyManager;
import rallemex.xmla.server.dorvefen.mddataset.XmlaFunctionRepository;
import rallemex.xmla.server.dorvefen.mddataset.XmlaPropertyValue;
import rallemex.xmla.server.dorvefen.rowset.IXmlaDiscoverRowColumn;
import rallemex.xmla.server.dorvefen.rowset.XmlaDiscoverRowSet;
import rallemex.xmla.server.dorvefen.rowset.XmlaDiscoverRowSetFactory;
import rallemex.xmla.server.dorvefen.server.engine.helper.XmlaServerDataSetHelper;
import rallemex.xmla.server.dorvefen.server.engine.helper.XmlaServerDataSetScriptHelper;
import rallemex.xmla.server.dorvefen.server.engine.helper.XmlaServerRowSetHelper;
import rallemex.xmla.server.dorvefen.server.engine.helper.XmlaServerRowSetScriptHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

/**
 * The only instance state is xmlaSessionManager. Each permission helper below fetches the
 * permission objects again from the request context of the XmlaQueryContext it is given, so every
 * discover call is answered for the role attached to that request rather than for any cached role.
 */
public class XmlaServerProxy implements IXmlaProxy<XmlaQuerySessionContext, XmlaQueryContext> {
    /**
     * Used as both the data source name and the provider name in the single DISCOVER_DATASOURCES
     * row.
     */
    private static final String PROVIDER_NAME = "dorveFen";
    /**
     * Reported through getProviderVersion as the ProviderVersion discover property, and written
     * directly into the XML metadata row.
     */
    private static final String PROVIDER_VERSION = "16.0.42.209";

    /**
     * Builds a new map on each call, keyed by the exact property names that discoverProperty
     * compares with a PropertyName restriction. Both entries are read-only and not required, so a
     * client can list them but not set them through this path.
     */
    private static Map<String, IXmlaDiscoverProperties> XMLA_PROPERTIES(CdXmlaCaller caller) {
        Map<String, IXmlaDiscoverProperties> XMLA_PROPERTIES = new HashMap<>();
        XMLA_PROPERTIES.put("ProviderVersion",
                new XmlaDiscoverPropertiesBean("ProviderVersion",
                        "ProviderVersion", CdXmlaSchemaType.DBTYPE_WSTR,
                        XmlaPropertyAccessType.Read, false, getProviderVersion()));

        XMLA_PROPERTIES.put("MdpropMdxSubqueries",
                new XmlaDiscoverPropertiesBean("MdpropMdxSubqueries",
                        "MdpropMdxSubqueries", CdXmlaSchemaType.DBTYPE_I4,
                        XmlaPropertyAccessType.Read, false, "63"));

        return XMLA_PROPERTIES;
    }

    /**
     * Builds the Catalog discover row as a read-write, not-required string. It is used both when
     * the request names a catalog and when the first authorized schema name is substituted for a
     * missing one.
     */
    private static XmlaDiscoverPropertiesBean createCatalogXmlaProperty(String catalogName) {
        return new XmlaDiscoverPropertiesBean("Catalog", "Catalog",
                CdXmlaSchemaType.DBTYPE_WSTR, XmlaPropertyAccessType.ReadWrite, false, catalogName);
    }

    /**
     * Maps one engine property to a discover row. The XMLA type, required flag and string value
     * come from the engine description and property, and the description column is the property
     * name followed by " ...". Only the READ and READ_WRITE access types are mapped; any other
     * value throws CdProgrammingException and aborts the whole discover call.
     */
    private static XmlaDiscoverPropertiesBean createXmlaProperty(OlapProperty olapProperty) {
        OlapPropertyDescription olapPropertyDescription = olapProperty.getDescription();

        XmlaPropertyAccessType xmlaAccessType;
        switch (olapPropertyDescription.getAccessType()) {
        case READ:
            xmlaAccessType = XmlaPropertyAccessType.Read;
            break;
        case READ_WRITE:
            xmlaAccessType = XmlaPropertyAccessType.ReadWrite;
            break;
        default:
            throw new CdProgrammingException("Unrecognized [" + olapPropertyDescription.getAccessType() + "] property access "
                    + "type!");
        }

        return new XmlaDiscoverPropertiesBean(olapPropertyDescription.getName(), olapPropertyDescription.getName() + " ...",
                olapPropertyDescription.getXmlaType(), xmlaAccessType, olapPropertyDescription.isRequired(),
                olapProperty.getXmlaValueAsString());
    }

    /**
     * Returns non-null options only when the statement text contains "__XL" and the matching
     * engine property flag is on; in every other case it returns null, which callers must accept
     * as no special options. String.contains is case-sensitive and matches anywhere in the text,
     * including inside string literals or comments of the MDX.
     */
    @Nullable
    public static CdXmlaOptions setupOptions(XmlaQueryContext context, String statement) {
        OlapProperties properties = context.getOlapEngineRequestContext().getOlapEngineProperties();

        if (statement.contains("__XL") && properties.isExcelFixXsdLong()) {
            return new CdXmlaOptions(true);
        }

        return null;
    }

    /**
     * Converts request properties into engine overrides, keeping list order. Locale identifier
     * properties are skipped here, and properties that createDorveFenProperty cannot map give null
     * and are dropped, so the result can be shorter than the input. An empty input list gives an
     * empty output list.
     */
    public static List<OlapProperty> createDorveFenProperties(List<XmlaProperty> xmlaProperties) {
        List<OlapProperty> olapProperties = new ArrayList<>();

        for (XmlaProperty xmlaProperty : xmlaProperties) {
            if (xmlaProperty instanceof XmlaLocaleIdentifierProperty) {
                continue;
            }

            OlapProperty olapProperty = createDorveFenProperty(xmlaProperty);
            if (olapProperty != null) {
                olapProperties.add(olapProperty);
            }
        }

        return olapProperties;
    }

    /**
     * Three outcomes. A name known to OlapPropertyDescriptions whose access type is not READ is
     * unmarshalled from its untyped string value. A known READ property gives null, since a client
     * cannot override it. An unknown name is mapped only when it is the visual mode property
     * carrying VISUAL_TOTAL; any other value or property gives null.
     */
    @Nullable
    private static OlapProperty createDorveFenProperty(XmlaProperty xmlaProperty) {
        OlapPropertyDescription description = OlapPropertyDescriptions.getDescription(xmlaProperty.getName());

        if (description != null) {
            if (description.getAccessType() != OlapPropertyAccessType.READ) {
                // Writable known properties are expected to arrive untyped; a typed property
                // carrying such a name throws CdProgrammingException with no message.
                if (!(xmlaProperty instanceof XmlaUntypedProperty untypedProperty)) {
                    throw new CdProgrammingException();
                }

                // The source label "XMLA request" is passed to the unmarshaller so that its errors
                // can name where the value came from.
                try {
                    return OlapPropertiesHelper.unmarshall("XMLA request",
                            description.getName(), untypedProperty.getValue());
                } catch (OlapConfigurationException ignored) {
                    // A value the engine cannot parse is logged as a warning and the property is
                    // dropped, so this kind of parse failure does not fail the request.
                    OlapLoggers.XMLA_REQUEST.warn("XMLA invalid property : " + description.getName());
                }
            }
        } else if (xmlaProperty instanceof XmlaVisualModeProperty visualModeProperty
                && visualModeProperty.getValue() == XmlaVisualMode.VISUAL_TOTAL) {
            return OlapPropertyDescriptions.visualMode.asProperty(OlapVisualMode.VISUAL_TOTAL);
        }

        return null;
    }

    /**
     * Same lookup as getPropertyValue, but absence is treated as a client error and throws
     * XmlaServerProxyException naming the missing key.
     */
    private static String getExistingPropertyValue(List<XmlaProperty> properties, String key) throws XmlaProxyException {
        String value = getPropertyValue(properties, key);
        if (value == null) {
            throw new XmlaServerProxyException("missing XMLA property [" + key + "]");
        }

        return value;
    }

    /**
     * Scans every property and keeps overwriting the result, so when a name repeats the last
     * occurrence wins. The name match is exact and case-sensitive, and the value returned is the
     * XMLA string form from toXmlaString, not the typed value.
     */
    @Nullable
    private static String getPropertyValue(List<XmlaProperty> properties, String key) {
        String value = null;

        for (XmlaProperty property : properties) {
            String propertyName = property.getName();
            if (propertyName.equals(key)) {
                value = property.toXmlaString();
            }
        }

        return value;
    }

    /**
     * Matches on the exact runtime class, so an instance of a subclass of clazz is not found; the
     * first match wins, unlike the name-based overload. The unchecked cast relies on clazz being
     * parameterised with T. Example: executeMDXStatementAsRowSet passes false as the default, so a
     * request without the flattened property yields false.
     */
    @Nullable
    private static <T> T getPropertyValue(List<XmlaProperty> properties,
            Class<? extends XmlaProperty<T>> clazz, T defaultValue) {
        for (XmlaProperty property : properties) {
            if (property.getClass().equals(clazz)) {
                return (T) property.getValue();
            }
        }

        return defaultValue;
    }

    /**
     * Returns the first restriction with exactly this name, or null when none has it.
     */
    @Nullable
    private static XmlaRestriction getRestriction(List<XmlaRestriction> restrictions,
            String restrictionName) {
        for (XmlaRestriction restriction : restrictions) {
            if (restriction.getName().equals(restrictionName)) {
                return restriction;
            }
        }
        return null;
    }

    /**
     * Collects every restriction with this name in request order. It returns null rather than an
     * empty list when none match, so callers must test for null.
     */
    @Nullable
    private static List<XmlaRestriction> getRestrictions(List<XmlaRestriction> restrictions,
            String restrictionName) {
        List<XmlaRestriction> reqRestrictions = new ArrayList<>();

        for (XmlaRestriction restriction : restrictions) {
            if (restriction.getName().equals(restrictionName)) {
                reqRestrictions.add(restriction);
            }
        }

        return !reqRestrictions.isEmpty() ? reqRestrictions : null;
    }

    /**
     * Throws XmlaServerProxyException naming the key when the restriction is absent; otherwise
     * behaves like getRestrictionValue, including last-match-wins.
     */
    private static String getExistingRestrictionValue(List<XmlaRestriction> restrictions, String key)
            throws XmlaProxyException {
        String value = getRestrictionValue(restrictions, key);
        if (value == null) {
            throw new XmlaServerProxyException("missing XMLA restriction [" + key + "]");
        }

        return value;
    }

    /**
     * Enum restrictions carry an ordinal position: the text is parsed with Integer.parseInt and
     * turned into the enum constant at that position. As with getRestrictionValue the last
     * matching restriction wins. Non-numeric text throws NumberFormatException, and the default is
     * returned when no restriction matches or the position lookup gives null.
     */
    @Nullable
    private static <T extends CdAbstractEnum> T getRestrictionValueAsEnum(List<XmlaRestriction> restrictions,
            String key, Class<T> clazz, @Nullable T defaultValue) {
        T value = null;

        for (XmlaRestriction restriction : restrictions) {
            String restrictionName = restriction.getName();
            if (restrictionName.equals(key)) {
                String positionAsString = restriction.getValue();

                int position = Integer.parseInt(positionAsString);
                value = (T) CdAbstractEnumHelper.fromPosition(clazz, position);
            }
        }

        return value == null ? defaultValue : value;
    }

    /**
     * Null when the restriction is absent; otherwise parsed with Integer.parseInt, which throws
     * NumberFormatException on non-numeric or empty text. Example: LEVEL_NUMBER "2" gives 2, which
     * getMDSchemaMember then compares with each level's number.
     */
    @Nullable
    private static Integer getRestrictionValueAsInteger(List<XmlaRestriction> restrictions, String key) {
        String valueAsString = getRestrictionValue(restrictions, key);
        if (valueAsString == null) {
            return null;
        }
        return Integer.parseInt(valueAsString);
    }

    /**
     * When a restriction name repeats, the last one wins. The raw string is returned unchanged and
     * may be empty.
     */
    @Nullable
    private static String getRestrictionValue(List<XmlaRestriction> restrictions, String key) {
        String value = null;

        for (XmlaRestriction restriction : restrictions) {
            String restrictionName = restriction.getName();
            if (restrictionName.equals(key)) {
                value = restriction.getValue();
            }
        }

        return value;
    }

    /**
     * Every bitmap restriction in this class goes through this optional form, so a missing
     * restriction never throws and the default is used instead.
     */
    private static <T extends CdAbstractBitmapEnum> T getOptionalBitMap(List<XmlaRestriction> restrictions, String key,
            T defaultValue) throws XmlaProxyException {
        return getBitMap(restrictions, key, defaultValue, false);
    }

    /**
     * Parses the restriction as a decimal int and asks defaultValue.newInstance for a bitmap of
     * the same type, so defaultValue must be non-null even when the restriction is present.
     * Example: with PROPERTY_TYPE absent the MDPROP_ALL default is returned as is; with
     * PROPERTY_TYPE "1" a new XmlaPropertyType is built from 1. With mandatory set, absence throws
     * instead.
     */
    private static <T extends CdAbstractBitmapEnum> T getBitMap(List<XmlaRestriction> restrictions, String key,
            T defaultValue, boolean mandatory) throws XmlaProxyException {
        String value = getRestrictionValue(restrictions, key);
        if (mandatory && value == null) {
            throw new XmlaServerProxyException("expected value [" + key + "] in restrictions [" + restrictions + "]");
        }

        return value == null ? defaultValue : (T) defaultValue.newInstance(Integer.parseInt(value));
    }

    private static String getProviderVersion() {
        return PROVIDER_VERSION;
    }

    /**
     * Host name reported by CdNetworkUtils, used as the server id in the XML metadata row.
     */
    private static String getServerName() {
        return CdNetworkUtils.getHostname();
    }

    /**
     * Every discover method opens the catalog in READ mode through here; getExistingCatalog is
     * otherwise called only by executeQuery, which takes the lock mode from the compiled
     * instruction.
     */
    private static OlapSchema getExistingCatalogReadMode(XmlaQueryContext context,
            List<XmlaProperty> properties) throws XmlaProxyException {
        return getExistingCatalog(DorveFenSchemaAccessLockMode.READ, context, properties);
    }

    /**
     * The Catalog property is mandatory. The schema is fetched from the context with the requested
     * lock mode, and a null result becomes XmlaServerProxyException naming the catalog.
     */
    private static OlapSchema getExistingCatalog(DorveFenSchemaAccessLockMode mode,
            XmlaQueryContext context, List<XmlaProperty> properties) throws XmlaProxyException {
        String schemaName = XmlaServerProxy.getExistingPropertyValue(properties, "Catalog");
        OlapSchema schema = context.getSchema(mode, properties, schemaName);
        if (schema == null) {
            throw new XmlaServerProxyException("missing catalog [" + schemaName + "]!");
        }
        return schema;
    }

    /**
     * Created once with the proxy and kept for its whole life; all session methods below delegate
     * to it.
     */
    private final XmlaServerSessionManager xmlaSessionManager;

    public XmlaServerProxy() {
        this.xmlaSessionManager = new XmlaServerSessionManager();
    }

    @Override
    public void onStarted(XmlaQueryContext context) {
    }

    public void onShutdown() {
    }

    /**
     * Number of sessions the manager currently holds.
     */
    public int getXmlaSessionCount() {
        return xmlaSessionManager.getSessionCount();
    }

    /**
     * Servlet-side creation: the HTTP session may be null and the id is handed to the manager
     * unchanged.
     */
    public XmlaQuerySessionContext createSession(@Nullable HttpSession httpSession, String sessionId) {
        return xmlaSessionManager.createSession(httpSession, sessionId);
    }

    @Nullable
    public XmlaQuerySessionContext getSession(@Nullable String sessionId) {
        return xmlaSessionManager.getSession(sessionId);
    }

    @Nullable
    public XmlaQuerySessionContext closeSession(@Nullable String sessionId) {
        return xmlaSessionManager.closeSession(sessionId);
    }

    /**
     * Interface variant: the request context and properties are not consulted and no HTTP session
     * is attached, so the UUID alone identifies the new session.
     */
    @Override
    public XmlaQuerySessionContext createSession(String uuid, XmlaQueryContext context,
            List<XmlaProperty> properties) {
        return xmlaSessionManager.createSession(null, uuid);
    }

    /**
     * The context returned by the manager is discarded here, unlike the public closeSession
     * overload above, which returns it.
     */
    @Override
    public void closeSession(XmlaQueryContext context, String sessionId) {
        xmlaSessionManager.closeSession(sessionId);
    }

    /**
     * Always returns an empty list, whatever the restrictions, so no instances are reported.
     */
    @Override
    public List<IXmlaDiscoverInstance> getDiscoverInstances(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        List<IXmlaDiscoverInstance> instances = new ArrayList<>();

        return instances;
    }

    /**
     * Produces one row naming PROVIDER_NAME as both data source and provider, with type MDP and an
     * Unauthenticated authentication mode. A null context is treated as the ic3 caller; both
     * branches build the same row.
     */
    @Override
    public List<IXmlaDiscoverDataSources> getDiscoverDataSources(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) {
        CdXmlaCaller caller = context != null ? context.getXmlaCaller() : CdXmlaCaller.ic3;

        if (CdXmlaCaller.ic3.equals(caller)) {
            List<IXmlaDiscoverDataSources> datasources = new ArrayList<>();

            datasources.add(new XmlaDiscoverDataSourcesBean(PROVIDER_NAME, "", "",
                    "", PROVIDER_NAME, "MDP", "Unauthenticated"));

            return datasources;
        }

        List<IXmlaDiscoverDataSources> datasources = new ArrayList<>();

        datasources.add(new XmlaDiscoverDataSourcesBean(PROVIDER_NAME, "", "",
                "", PROVIDER_NAME, "MDP", "Unauthenticated"));

        return datasources;
    }

    /**
     * Catalog names come from the engine's authorization check, so only schema names that the
     * request's application and schema permissions allow are returned, in the engine's order.
     * Restrictions and properties are not read, which lets getFirstAuthorizedSchemaName and
     * getAllAuthorizedSchemaName call this with empty lists.
     */
    @Override
    public List<IXmlaDBSchemaCatalogs> getDiscoverDBSchemaCatalogs(XmlaQueryContext xmlaRequestContext,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) {
        List<IXmlaDBSchemaCatalogs> catalogs = new ArrayList<>();

        OlapEngineRequestContext olapEngineRequestContext = xmlaRequestContext.getOlapEngineRequestContext();
        OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();
        OlapRuntimeContext rContext = olapEngineRequestContext.asRuntimeContext();
        OlapRoleApplicationPermissions applicationPermissions = olapEngineRequestContext.getApplicationPermissions();
        IOlapSchemasPermission schemasPermissions = olapEngineRequestContext.getSchemasPermissions();

        for (String schema : olapEngine.getAllAuthorizedSchemaNames(rContext,
                applicationPermissions, schemasPermissions)) {
            catalogs.add(new XmlaDBSchemaCatalogsBean(schema));
        }

        return catalogs;
    }

    @Override
    public List<IXmlaDBSchemaTables> getDiscoverDBSchemaTables(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) {
        return Collections.emptyList();
    }

    /**
     * With one or more PropertyName restrictions, each requested name is resolved separately and
     * appended in restriction order; without any, the full listing is produced. The engine
     * properties are fetched once up front and shared by both paths.
     */
    @Override
    public List<IXmlaDiscoverProperties> getDiscoverProperties(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) {
        List<IXmlaDiscoverProperties> xproperties = new ArrayList<>();

        List<XmlaRestriction> propRestrictions = getRestrictions(restrictions, "PropertyName");

        Iterable<OlapProperty> olapEngineProperties = getOlapEngineProperties(context);

        if (propRestrictions != null && !propRestrictions.isEmpty()) {
            for (XmlaRestriction restriction : propRestrictions) {
                discoverProperty(context, xproperties, properties, olapEngineProperties, restriction);
            }
        } else {
            discoverAllProperties(context, xproperties, properties, olapEngineProperties);
        }

        return xproperties;
    }

    /**
     * Resolution order for one name: the fixed XMLA_PROPERTIES map first; then, for the ic3
     * caller, the first engine property with that exact name; for any other caller only Catalog,
     * filled from the request or else from the first authorized schema. A name matching none of
     * these adds nothing, so the result can omit requested properties without error.
     */
    private void discoverProperty(XmlaQueryContext context,
            List<IXmlaDiscoverProperties> xproperties,
            List<XmlaProperty> properties,
            Iterable<OlapProperty> olapEngineProperties,
            XmlaRestriction restriction) {
        CdXmlaCaller caller = context.getXmlaCaller();

        String requestedPropertyName = restriction.getValue();

        Map<String, IXmlaDiscoverProperties> XMLA_PROPERTIES = XMLA_PROPERTIES(caller);

        IXmlaDiscoverProperties value = XMLA_PROPERTIES.get(requestedPropertyName);

        if (value != null) {
            xproperties.add(value);
        } else {
            if (CdXmlaCaller.ic3.equals(caller)) {
                for (OlapProperty olapProperty : olapEngineProperties) {
                    if (olapProperty.getDescription().getName().equals(requestedPropertyName)) {
                        xproperties.add(createXmlaProperty(olapProperty));
                        break;
                    }
                }
            } else {
                if ("Catalog".equals(requestedPropertyName)) {
                    String catalogName = getPropertyValue(properties, "Catalog");

                    if (catalogName == null) {
                        String catalog = getFirstAuthorizedSchemaName(context);
                        if (catalog != null) {
                            xproperties.add(createCatalogXmlaProperty(catalog));
                        }
                    } else {
                        xproperties.add(createCatalogXmlaProperty(catalogName));
                    }
                }
            }
        }
    }

    /**
     * Full listing: the fixed entries, then every validated engine property for the ic3 caller
     * only, then a Catalog row. Unlike discoverProperty, the Catalog row is appended for every
     * caller, and it is missing only when the request has no Catalog and no schema is authorized.
     */
    private void discoverAllProperties(XmlaQueryContext context,
            List<IXmlaDiscoverProperties> xproperties,
            List<XmlaProperty> properties,
            Iterable<OlapProperty> olapEngineProperties) {
        CdXmlaCaller caller = context.getXmlaCaller();

        xproperties.addAll(XMLA_PROPERTIES(caller).values());
        if (CdXmlaCaller.ic3.equals(caller)) {
            for (OlapProperty olapProperty : olapEngineProperties) {
                xproperties.add(createXmlaProperty(olapProperty));
            }
        }

        // The request's Catalog wins; otherwise the first authorized schema name is offered as the
        // catalog.
        String catalogName = getPropertyValue(properties, "Catalog");

        if (catalogName == null) {
            String catalog = getFirstAuthorizedSchemaName(context);
            if (catalog != null) {
                xproperties.add(createCatalogXmlaProperty(catalog));
            }
        } else {
            xproperties.add(createCatalogXmlaProperty(catalogName));
        }
    }

    /**
     * Returns the engine-wide validated properties, not the per-request overrides built by
     * createDorveFenProperties.
     */
    private Iterable<OlapProperty> getOlapEngineProperties(XmlaQueryContext xmlaRequestContext) {
        OlapEngineRequestContext olapEngineRequestContext = xmlaRequestContext.getOlapEngineRequestContext();
        OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();
        OlapProperties props = olapEngine.getProperties();
        return props.getValidatedProperties();
    }

    /**
     * Lists the discover schemas this server supports, one row per supported class, each with its
     * restriction columns. The rows are finally sorted by schema name, so the output order does
     * not depend on the order of the factory's class list.
     */
    @Override
    public List<IXmlaDiscoverSchemaRowSet> getDiscoverSchemaRowSet(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) {
        CdXmlaCaller caller = context != null ? context.getXmlaCaller() : CdXmlaCaller.ic3;

        List<IXmlaDiscoverSchemaRowSet> list = new ArrayList<>();

        String schemaNameRestriction = getRestrictionValue(restrictions, "SchemaName");

        List<Class<? extends IXmlaDiscover>> all = XmlaDiscoverRowSetFactory.getXmlSupportedClasses();

        for (Class<? extends IXmlaDiscover> clazz : all) {
            // Each supported class is expected to carry XmlaAnDiscoverType; its name, GUID and
            // restriction order drive everything below.
            XmlaAnDiscoverType annotation =
                    CdClassUtils.getExistingAnnotation(clazz, XmlaAnDiscoverType.class);

            //@note: exclude DISCOVER_CSDL_METADATA when not using PowerBI
            if ("DISCOVER_XML_METADATA".equals(annotation.name()) ||
                    ("DISCOVER_CSDL_METADATA".equals(annotation.name()) &&
                            !CdXmlaCaller.PowerBI.equals(caller))) {
                // DISCOVER_XML_METADATA is always left out, and the CSDL schema is listed only for
                // the single caller tested above.
                continue;
            }

            //@note: filter by schema

            if (schemaNameRestriction != null &&
                    !schemaNameRestriction.equals(annotation.name())) {
                // A SchemaName restriction keeps only the schema whose annotation name equals it
                // exactly, so an unknown name yields an empty list.
                continue;
            }

            // Restriction columns come from the row-set definition: each column that has a
            // restriction chapter contributes it, in column order.
            ArrayList<XmlaHChapterElement> schemaRestrictions = new ArrayList<>();

            XmlaDiscoverRowSet rowSet = XmlaDiscoverRowSetFactory.getExisting(annotation.name());
            for (IXmlaDiscoverRowColumn column : rowSet.getList()) {
                XmlaHChapterElement chapter = column.getRestrictionChapter();
                if (chapter != null) {
                    schemaRestrictions.add(chapter);
                }
            }

            // When the annotation gives an order, chapters are re-sorted by their position in it.
            // Names missing from the order get indexOf -1 and so sort ahead of listed ones, and
            // since List.sort is stable they keep column order among themselves. Example: order
            // [CATALOG_NAME, CUBE_NAME] with columns CUBE_NAME, X, CATALOG_NAME gives X,
            // CATALOG_NAME, CUBE_NAME.
            String[] restrictionOrder = annotation.restrictionOrder();
            if (restrictionOrder != null && restrictionOrder.length > 0) {
                List<String> schemaRestrictionsOrder = Arrays.asList(restrictionOrder);

                schemaRestrictions.sort((o1, o2) -> {
                    int pos1 = schemaRestrictionsOrder.indexOf(o1.getName());
                    int pos2 = schemaRestrictionsOrder.indexOf(o2.getName());

                    return Integer.compare(pos1, pos2);
                });
            }

            list.add(new XmlaDiscoverSchemaRowSetBean(annotation.name(), annotation.guid(),
                    schemaRestrictions));
        }

        list.sort(Comparator.comparing(IXmlaDiscoverSchemaRowSet::getSchemaName));

        return list;
    }

    /**
     * PROPERTY_TYPE defaults to MDPROP_ALL, so an unrestricted request gets cell properties first
     * and then member properties. The system and blob flags are accepted but add no rows. The
     * catalog is looked up inside each branch, so the Catalog property is required only when the
     * cell or member flag is set.
     */
    @Override
    public List<IXmlaMDSchemaProperty> getMDSchemaProperty(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        List<IXmlaMDSchemaProperty> sproperties = new ArrayList<>();

        XmlaPropertyType propertyType = getOptionalBitMap(restrictions, "PROPERTY_TYPE",
                XmlaPropertyType.MDPROP_ALL);

        if (propertyType.has(XmlaPropertyType.MDPROP_CELL)) {
            OlapSchema catalog = getExistingCatalogReadMode(context, properties);
            doGetMdSchemaCellProperty(context, catalog, sproperties, restrictions);
        }

        if (propertyType.has(XmlaPropertyType.MDPROP_MEMBER)) {
            OlapSchema catalog = getExistingCatalogReadMode(context, properties);
            doGetMdSchemaMemberProperty(context, catalog, sproperties, restrictions);
        }

        if (propertyType.has(XmlaPropertyType.MDPROP_SYSTEM)) {
            //NOT IMPLEMENTED
        }

        if (propertyType.has(XmlaPropertyType.MDPROP_BLOB)) {
            //NOT IMPLEMENTED
        }

        return sproperties;
    }

    /**
     * Cell property rows come from XmlaCellPropertyManager. With CUBE_NAME, the first permitted
     * cube whose name matches supplies the measures dimension, hierarchy and level unique names,
     * and a name matching no cube adds no rows at all. Without CUBE_NAME the rows are produced
     * with null cube and measures names.
     */
    private void doGetMdSchemaCellProperty(XmlaQueryContext context, OlapSchema catalog,
            List<IXmlaMDSchemaProperty> properties, List<XmlaRestriction> restrictions) throws XmlaProxyException {
        OlapRequestNamesContext schemaNameContext = context.getNameContext();

        XmlaCellPropertyManager cellPropertyManager = new XmlaCellPropertyManager();

        String cubeName = getRestrictionValue(restrictions, "CUBE_NAME");
        if (cubeName != null) {
            IOlapSchemaPermission permissions = getSchemaPermissions(context, catalog);
            Collection<OlapCube> schemaCubes = catalog.getCubes(permissions);
            for (OlapCube cube : schemaCubes) {
                if (!cube.getName(schemaNameContext).equals(cubeName)) {
                    continue;
                }

                // Unique names are rendered through the naming context of this cube's dimensions
                // permission, the same way the other discover methods name measures.
                OlapNameContext nameContext = permissions.getDimensionsPermissions(cube)
                        .getNamingContext(schemaNameContext);

                OlapMeasuresDimension measures = cube.getMeasuresDimension();

                properties.addAll(cellPropertyManager.getAllProperties(catalog.getName(), cubeName,
                        measures.getUniqueName(nameContext),
                        measures.getLevel().getHierarchy().getUniqueName(nameContext),
                        measures.getLevel().getUniqueName(nameContext)));

                break;
            }
        } else {
            properties.addAll(cellPropertyManager.getAllProperties(catalog.getName(), cubeName, null, null, null));
        }
    }

    /**
     * Only two PROPERTY_NAME cases produce rows: no name, giving every user-defined member
     * property, or MEMBER_VALUE. Any other name is logged and the method returns before any cube
     * is visited. HIERARCHY_UNIQUE_NAME and LEVEL_UNIQUE_NAME narrow the walk by exact unique-name
     * match.
     */
    private void doGetMdSchemaMemberProperty(XmlaQueryContext context, OlapSchema catalog,
            List<IXmlaMDSchemaProperty> properties, List<XmlaRestriction> restrictions)
            throws XmlaProxyException {
        OlapRequestNamesContext schemaNameContext = context.getNameContext();

        String hierarchyUniqueName = getRestrictionValue(restrictions, "HIERARCHY_UNIQUE_NAME");
        String levelUniqueName = getRestrictionValue(restrictions, "LEVEL_UNIQUE_NAME");
        String propertyName = getRestrictionValue(restrictions, "PROPERTY_NAME");

        if (propertyName != null && !propertyName.equals("MEMBER_VALUE")) {
            OlapLoggers.XMLA_REQUEST.warn("MDSCHEMA_PROPERTIES : no member property returned for " +
                    "[hierarchy:" + hierarchyUniqueName + "] [level:" + levelUniqueName +
                    "] [property:" + propertyName + "]");
            return;
        }

        final IOlapSchemaPermission schemaPermissions = getSchemaPermissions(context, catalog);

        // Visits the single CUBE_NAME cube or every permitted cube, as forEachCube decides. The
        // schema permissions are fetched once, outside the callback, and reused for each cube.
        forEachCube(context, restrictions, catalog, new ForEachCube() {
            @Override
            public void apply(OlapSchema catalog, OlapCube cube) throws XmlaProxyException {
                IOlapDimensionsPermission dimensionsPermission = schemaPermissions.getDimensionsPermissions(cube);

                OlapNameContext nameContext = dimensionsPermission.getNamingContext(schemaNameContext);

                for (OlapDimension dimension : getCubeDimensions(cube, dimensionsPermission)) {
                    List<OlapHierarchy> allHierarchies = dimension.getHierarchies(dimensionsPermission);

                    for (OlapHierarchy hierarchy : allHierarchies) {
                        // Hierarchies are filtered by exact unique name only when the restriction
                        // is present; otherwise every permitted hierarchy of every permitted
                        // dimension is processed.
                        if (hierarchyUniqueName != null) {
                            if (hierarchyUniqueName.equals(hierarchy.getUniqueName(nameContext))) {
                                doGetMdSchemaMemberProperty(nameContext, dimensionsPermission, properties,
                                        catalog, cube, hierarchy, levelUniqueName, propertyName);
                            }
                        } else {
                            doGetMdSchemaMemberProperty(nameContext, dimensionsPermission, properties, catalog,
                                    cube, hierarchy, levelUniqueName, propertyName);
                        }
                    }
                }
            }
        });
    }

    /**
     * Per-hierarchy worker. Levels are those the hierarchy permission allows, optionally narrowed
     * to one unique name. For MEMBER_VALUE only time-line hierarchies give a row per level, typed
     * DBTYPE_DATE; otherwise the loop breaks at the first level passing the name filter. Without a
     * property name, every user-defined property visible through the member filter gives a row.
     */
    private void doGetMdSchemaMemberProperty(OlapNameContext nameContext, IOlapDimensionsPermission permission,
            List<IXmlaMDSchemaProperty> properties, OlapSchema schema, OlapCube cube, OlapHierarchy hierarchy,
            @Nullable String levelUniqueName, @Nullable String propertyName) throws XmlaProxyException {

        IOlapHierarchyPermission hierarchyPermissions = permission.getDimensionPermissions(hierarchy.getDimension())
                .getHierarchyPermission(hierarchy);

        for (OlapLevel level : hierarchy.getLevels(hierarchyPermissions)) {
            if (levelUniqueName != null) {
                if (!levelUniqueName.equals(level.getUniqueName(nameContext))) {
                    continue;
                }
            }

            if (propertyName != null) {
                if (!propertyName.equals("MEMBER_VALUE")) {
                    break;
                }

                // A hierarchy without the time-line flag ends the level loop at once, so it
                // contributes nothing for MEMBER_VALUE.
                if (!hierarchy.isExcelTimeLine()) {
                    break;
                }

                //We will only return the standard "MEMBER_VALUE"

                properties.add(new XmlaMDSchemaPropertyBean(schema.getName(), cube.getName(nameContext),
                        level.getDimension().getUniqueName(nameContext),
                        level.getHierarchy().getUniqueName(nameContext),
                        level.getUniqueName(nameContext),
                        XmlaPropertyType.MDPROP_MEMBER,
                        "MEMBER_VALUE",
                        CdXmlaSchemaType.DBTYPE_DATE,
                        new XmlaPropertyOrigin(6),
                        level.getHierarchy().getName(nameContext),
                        XmlaPropertyCardinality.MANY,
                        true));
            } else {
                // The dimension, hierarchy and level columns are read back from each property's
                // own level rather than from the loop variable.
                Collection<OlapUserDefinedMemberProperty> levelProperties =
                        level.getMemberProperties(permission.getMemberFilter());

                for (OlapUserDefinedMemberProperty levelProperty : levelProperties) {
                    properties.add(new XmlaMDSchemaPropertyBean(schema.getName(), cube.getName(nameContext),
                            levelProperty.getLevel().getDimension().getUniqueName(nameContext),
                            levelProperty.getLevel().getHierarchy().getUniqueName(nameContext),
                            levelProperty.getLevel().getUniqueName(nameContext),
                            XmlaPropertyType.MDPROP_MEMBER,
                            levelProperty.getName(), levelProperty.getXmlaType(),
                            XmlaPropertyOrigin.MD_USER_DEFINED,
                            levelProperty.getName(),
                            XmlaPropertyCardinality.MANY,
                            true));
                }
            }
        }
    }

    /**
     * Cube name comes from CUBE_NAME or, failing that, the Cube property, and CUBE_SOURCE defaults
     * to CUBE. Without a Catalog property a single placeholder cube row is returned and no schema
     * is opened. Otherwise each permitted cube whose name matches, or every permitted cube when no
     * name is given, goes to addCubeDimension.
     */
    @Override
    public List<IXmlaMDSchemaCube> getMDSchemaCube(XmlaQueryContext context, List<XmlaRestriction> restrictions,
            List<XmlaProperty> properties) throws XmlaProxyException {
        OlapRequestNamesContext schemaNameContext = context.getNameContext();

        List<IXmlaMDSchemaCube> cubes = new ArrayList<>();

        String cubeName = getRestrictionValue(restrictions, "CUBE_NAME");
        if (cubeName == null) {
            cubeName = getPropertyValue(properties, "Cube");
        }

        XmlaCubeSource cubeSource = getOptionalBitMap(restrictions, "CUBE_SOURCE",
                XmlaCubeSource.CUBE);

        String catalogName = getPropertyValue(properties, "Catalog");
        if (catalogName == null) {
            cubes.add(new XmlaMDSchemaCubeBean("dorveFen Unspecified Cube", "dorveFen Unspecified Cube",
                    XmlaCubeType.CUBE, "dorveFen Unspecified Cube", "dorveFen Unspecified Cube",
                    false, false, false, false, XmlaCubeSource.CUBE, null));
        } else {
            OlapSchema catalog = getExistingCatalogReadMode(context, properties);
            IOlapSchemaPermission schemaPermissions = getSchemaPermissions(context, catalog);
            Collection<OlapCube> schemaCubes = catalog.getCubes(schemaPermissions);
            for (OlapCube cube : schemaCubes) {
                // The name compared with cubeName uses the schema-level naming context, while the
                // row itself is written with this cube's own naming context from its dimensions
                // permission.
                String name = cube.getName(schemaNameContext);

                IOlapDimensionsPermission dimensionsPermission = schemaPermissions.getDimensionsPermissions(cube);
                OlapNameContext nameContext = dimensionsPermission.getNamingContext(schemaNameContext);

                if (cubeName != null) {
                    if (cubeName.equals(name)) {
                        addCubeDimension(nameContext, context, catalog, cubes, cube, cubeSource);
                    }
                } else {
                    addCubeDimension(nameContext, context, catalog, cubes, cube, cubeSource);
                }
            }
        }

        return cubes;
    }

    /**
     * CUBE_SOURCE is a bitmap and both flags may be set. DIMENSION adds one row per permitted
     * dimension, named '$' plus the dimension name, in getOwnDimensions order; CUBE then adds the
     * cube row with its localized caption, description and last data update time. Example: cube
     * Sales with dimensions Time and Product and both flags gives $Time, $Product, Sales.
     */
    private void addCubeDimension(OlapNameContext nameContext, XmlaQueryContext context,
            OlapSchema catalog, List<IXmlaMDSchemaCube> cubes, OlapCube cube,
            XmlaCubeSource cubeSource) {
        if (cubeSource.has(XmlaCubeSource.DIMENSION)) {
            IOlapDimensionsPermission dimensionsPermission = getDimensionsPermissions(context, catalog, cube);

            for (OlapDimension dimension : getCubeDimensions(cube, dimensionsPermission)) {
                cubes.add(new XmlaMDSchemaCubeBean(catalog.getName(), "$" + dimension.getName(nameContext),
                        XmlaCubeType.DIMENSION, "$" + dimension.getName(nameContext), "",
                        false, false, false, false, XmlaCubeSource.DIMENSION, null));
            }
        }

        if (cubeSource.has(XmlaCubeSource.CUBE)) {
            cubes.add(new XmlaMDSchemaCubeBean(catalog.getName(), cube.getName(nameContext),
                    XmlaCubeType.CUBE,
                    cube.getCaption(context.getLocale(), nameContext), cube.getDescription(),
                    true, false, false, false,
                    XmlaCubeSource.CUBE, cube.getLastDataUpdatedTime()));
        }
    }

    /**
     * DIMENSION_UNIQUE_NAME is resolved in each visited cube by evaluating it as MDX against that
     * cube and casting to OlapDimension; without it, every permitted dimension of each cube is
     * listed. The Catalog property is required.
     */
    @Override
    public List<IXmlaMDSchemaDimension> getMDSchemaDimension(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        List<IXmlaMDSchemaDimension> dimensions = new ArrayList<>();

        OlapSchema catalog = getExistingCatalogReadMode(context, properties);

        String restriction = getRestrictionValue(restrictions, "DIMENSION_UNIQUE_NAME");

        forEachCube(context, restrictions, catalog, new ForEachCube() {
            @Override
            public void apply(OlapSchema catalog, OlapCube cube) throws XmlaProxyException {
                String cubeName = cube.getName(context.getNameContext());

                IOlapDimensionsPermission dimensionsPermission = getDimensionsPermissions(context, catalog, cube);
                OlapNameContext nameContext = dimensionsPermission.getNamingContext(context.getNameContext());

                if (restriction != null) {
                    OlapDimension dimension = lookupDimension(context, properties, cubeName, restriction);
                    addDimension(context.getLocale(), nameContext, dimensionsPermission, catalog, dimensions,
                            cubeName, cube, dimension);
                } else {
                    for (OlapDimension dimension : getCubeDimensions(cube, dimensionsPermission)) {
                        addDimension(context.getLocale(), nameContext, dimensionsPermission, catalog, dimensions,
                                cubeName, cube, dimension);
                    }
                }
            }
        });

        return dimensions;
    }

    /**
     * Fills one dimension row: caption in the request locale, ordinal from the cube, cardinality
     * summed over the base hierarchy's levels under the member filter, and the first permitted
     * hierarchy's unique name as the default hierarchy.
     */
    private void addDimension(Locale locale, OlapNameContext nameContext,
            IOlapDimensionsPermission dimensionsPermission, OlapSchema catalog,
            List<IXmlaMDSchemaDimension> dimensions, String cubeName, OlapCube cube,
            OlapDimension dimension) {
        String caption = dimension.getCaption(locale, nameContext);
        XmlaDimensionType type = getDimensionType(dimension);

        dimensions.add(new XmlaMDSchemaDimensionBean(catalog.getName(), cubeName, dimension.getName(nameContext),
                dimension.getUniqueName(nameContext), caption,
                cube.getDimensionOrdinal(dimension),
                getXmlaCardinality(dimension, dimensionsPermission.getMemberFilter()),
                getXmlaDefaultHierarchy(nameContext, dimension, dimensionsPermission).getUniqueName(nameContext),
                type));
    }

    /**
     * The measures test is made before the time test, so only a non-measures dimension can report
     * TIME; anything else is OTHER.
     */
    private XmlaDimensionType getDimensionType(OlapDimension dimension) {
        if (dimension.isMeasures()) {
            return XmlaDimensionType.MD_DIMTYPE_MEASURE;
        } else if (dimension.isTime()) {
            return XmlaDimensionType.MD_DIMTYPE_TIME;
        } else {
            return XmlaDimensionType.MD_DIMTYPE_OTHER;
        }
    }

    private int getXmlaCardinality(OlapDimension dimension, OlapMemberFilter filter) {
        //@note: sum of the level cardinalities of the base hierarchy

        return getXmlaCardinality(dimension.getBaseHierarchy(), filter);
    }

    /**
     * Adds the cardinality reported by every level of the hierarchy, with no level permission
     * check. Example: levels reporting 1, 4 and 48 give 53.
     */
    private int getXmlaCardinality(OlapHierarchy hierarchy, OlapMemberFilter filter) {
        int count = 0;
        for (OlapLevel level : hierarchy.getLevels()) {
            count += getXmlaCardinality(level, filter);
        }
        return count;
    }

    private int getXmlaCardinality(OlapLevel level, OlapMemberFilter tupleFilter) {
        return level.getXmlaCardinality(tupleFilter);
    }

    /**
     * The default hierarchy is simply the first one in the dimension's permitted list. A dimension
     * with no permitted hierarchy throws CdRuntimeException, which aborts the whole dimension
     * discover rather than skipping the dimension.
     */
    private OlapHierarchy getXmlaDefaultHierarchy(OlapNameContext schemaNameContext, OlapDimension dimension,
            IOlapDimensionsPermission permissions) {
        List<OlapHierarchy> myHierarchies = dimension.getHierarchies(permissions);

        if (myHierarchies.isEmpty()) {
            throw new CdRuntimeException("No hierarchy available in dimension ["
                    + dimension.getUniqueName(schemaNameContext) + "]");
        }

        return myHierarchies.get(0);
    }

    /**
     * HIERARCHY_VISIBILITY defaults to VISIBLE. Every hierarchy of each permitted dimension is
     * scanned, not only permitted ones, and the visible flag chooses the test: authorized
     * hierarchies in visible mode, hierarchies the permission marks invisible otherwise. The row's
     * visibility column is the requested flag.
     */
    @Override
    public List<IXmlaMDSchemaHierarchy> getMDSchemaHierarchy(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        XmlaPropertyVisibility visibility = getOptionalBitMap(restrictions, "HIERARCHY_VISIBILITY",
                XmlaPropertyVisibility.VISIBLE);
        boolean visible = visibility.has(XmlaPropertyVisibility.VISIBLE);

        List<IXmlaMDSchemaHierarchy> hierarchies = new ArrayList<>();

        OlapSchema catalog = getExistingCatalogReadMode(context, properties);

        forEachCube(context, restrictions, catalog, new ForEachCube() {
            @Override
            public void apply(OlapSchema catalog, OlapCube cube) {
                IOlapDimensionsPermission dimensionsPermission = getDimensionsPermissions(context, catalog, cube);

                OlapNameContext nameContext = dimensionsPermission.getNamingContext(context.getNameContext());

                for (OlapDimension dimension : getCubeDimensions(cube, dimensionsPermission)) {
                    IOlapDimensionPermission perms = dimensionsPermission.getDimensionPermissions(dimension);

                    for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                        if ((visible && perms.isHierarchyAuthorized(hierarchy))
                                || (!visible && perms.isHierarchyInvisible(hierarchy))) {
                            addHierarchy(context, nameContext, dimensionsPermission, catalog,
                                    hierarchies, cube, hierarchy, visible);
                        }
                    }
                }
            }
        });

        return hierarchies;
    }

    /**
     * The ordinal is computed against getDimensionPermissionsWithoutPerspective, whose only
     * difference from the other permission lookups is the false argument in
     * getSchemaPermissionsWithoutPerspective. Cardinality and default member use the filter of the
     * permissions passed in. A missing all member or default member leaves that column null, and a
     * missing folder becomes an empty string.
     */
    private void addHierarchy(XmlaQueryContext context, OlapNameContext nameContext,
            IOlapDimensionsPermission permissions, OlapSchema catalog,
            List<IXmlaMDSchemaHierarchy> hierarchies, OlapCube cube,
            OlapHierarchy hierarchy, boolean isVisible) {
        IOlapDimensionsPermission permissionsWithoutPerspective
                = getDimensionPermissionsWithoutPerspective(context, catalog, cube);

        OlapMember olapAllMember = hierarchy.getAllMember();
        String allMember = olapAllMember == null ? null : olapAllMember.getUniqueName(nameContext);

        OlapDimension dimension = hierarchy.getDimension();
        int cardinality = getXmlaCardinality(hierarchy,
                permissions.getMemberFilter());

        OlapMember defaultMember = hierarchy.getNullableDefaultMember(permissions.getMemberFilter());
        String defaultMemberName = defaultMember != null ? defaultMember.getUniqueName(nameContext)
                : null;
        int ordinal = getXmlaOrdinal(dimension, permissionsWithoutPerspective, hierarchy);
        String caption = hierarchy.getCaption(context.getLocale(), nameContext);
        XmlaDimensionType type = getDimensionType(hierarchy.getDimension());

        boolean excelTimeLine = hierarchy.isExcelTimeLine();
        boolean excelTimeLineVisible = hierarchy.isExcelTimeLineVisible();

        hierarchies.add(new XmlaMDSchemaHierarchyBean(catalog.getName(), cube.getName(nameContext),
                dimension.getUniqueName(nameContext), hierarchy.getName(nameContext),
                hierarchy.getUniqueName(nameContext),
                caption, cardinality, defaultMemberName, allMember, ordinal, isVisible, type,
                excelTimeLine, excelTimeLineVisible, coalesceNull(hierarchy.getFolderName(), "")));
    }

    /**
     * Zero-based position of the hierarchy in the dimension's list under the given permissions,
     * matched by identity (==) rather than equals. Example: list [Calendar, Fiscal, Weeks] and
     * Weeks gives 2. A hierarchy absent from that list throws CdProgrammingException.
     */
    private int getXmlaOrdinal(OlapDimension dimension, IOlapDimensionsPermission permissions,
            OlapHierarchy hierarchy) {
        List<OlapHierarchy> myHierarchies = dimension.getHierarchies(permissions);

        int ordinal = 0;

        for (OlapHierarchy myHierarchy : myHierarchies) {
            if (myHierarchy == hierarchy) {
                return ordinal;
            }

            ordinal++;
        }

        throw new CdProgrammingException("internal error : unable to find hierarchy [" + hierarchy +
                "] in dimension");
    }

    /**
     * LEVEL_VISIBILITY defaults to VISIBLE. Hierarchies are those the dimension permission allows,
     * but every level of each hierarchy is tested: authorized levels in visible mode, invisible
     * levels otherwise. Each row carries the level's cardinality under the member filter, its
     * level number, its mapped level type and the hierarchy's time-line flags.
     */
    @Override
    public List<IXmlaMDSchemaLevel> getMDSchemaLevel(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        XmlaPropertyVisibility visibility = getOptionalBitMap(restrictions, "LEVEL_VISIBILITY",
                XmlaPropertyVisibility.VISIBLE);
        boolean visible = visibility.has(XmlaPropertyVisibility.VISIBLE);

        List<IXmlaMDSchemaLevel> levels = new ArrayList<>();

        OlapSchema catalog = getExistingCatalogReadMode(context, properties);

        forEachCube(context, restrictions, catalog, new ForEachCube() {
            @Override
            public void apply(OlapSchema catalog, OlapCube cube) throws XmlaProxyException {
                IOlapDimensionsPermission permissions = getDimensionsPermissions(context, catalog, cube);

                OlapNameContext nameContext = permissions.getNamingContext(context.getNameContext());

                for (OlapDimension dimension : getCubeDimensions(cube, permissions)) {
                    IOlapDimensionPermission dimPermissions = permissions.getDimensionPermissions(dimension);

                    List<OlapHierarchy> allHierarchies = dimension.getHierarchies(dimPermissions);

                    for (OlapHierarchy hierarchy : allHierarchies) {
                        boolean excelTimeLine = hierarchy.isExcelTimeLine();
                        boolean excelTimeLineVisible = hierarchy.isExcelTimeLineVisible();

                        IOlapHierarchyPermission perms = dimPermissions.getHierarchyPermission(hierarchy);

                        for (OlapLevel level : hierarchy.getLevels()) {
                            if ((visible && perms.isLevelAuthorized(level))
                                    || (!visible && perms.isLevelInvisible(level))) {
                                String caption = level.getCaption(context.getLocale(), nameContext);

                                levels.add(new XmlaMDSchemaLevelBean(catalog.getName(),
                                        cube.getName(nameContext), dimension.getUniqueName(nameContext),
                                        hierarchy.getUniqueName(nameContext), level.getName(nameContext),
                                        level.getUniqueName(nameContext), caption,
                                        getXmlaCardinality(level, permissions.getMemberFilter()),
                                        level.getLevelNumber(), visible, asXmlType(level), excelTimeLine,
                                        excelTimeLineVisible));
                            }
                        }
                    }
                }
            }
        });

        return levels;
    }

    /**
     * An all level maps to ALL before its type is read, and a level with no type is REGULAR. The
     * listed time types map one to one; any other OlapLevelType becomes TIME_UNDEFINED.
     */
    private XmlaLevelType asXmlType(OlapLevel level) {
        if (level.isAll()) {
            return XmlaLevelType.MDLEVEL_TYPE_ALL;
        }

        OlapLevelType levelType = level.getLevelType();

        if (levelType == null) {
            return XmlaLevelType.MDLEVEL_TYPE_REGULAR;
        }

        switch (levelType) {
        case YEAR:
            return XmlaLevelType.MDLEVEL_TYPE_TIME_YEARS;
        case HALF_YEAR:
            return XmlaLevelType.MDLEVEL_TYPE_TIME_HALF_YEAR;
        case QUARTER:
            return XmlaLevelType.MDLEVEL_TYPE_TIME_QUARTERS;
        case MONTH:
            return XmlaLevelType.MDLEVEL_TYPE_TIME_MONTHS;
        case WEEK:
            return XmlaLevelType.MDLEVEL_TYPE_TIME_WEEKS;
        case DAY:
            return XmlaLevelType.MDLEVEL_TYPE_TIME_DAYS;
        case HOUR:
            return XmlaLevelType.MDLEVEL_TYPE_TIME_HOURS;
        case MINUTE:
            return XmlaLevelType.MDLEVEL_TYPE_TIME_MINUTES;
        case SECOND:
            return XmlaLevelType.MDLEVEL_TYPE_TIME_SECONDS;
        default:
            return XmlaLevelType.MDLEVEL_TYPE_TIME_UNDEFINED;
        }
    }

    /**
     * MEASURE_VISIBILITY defaults to VISIBLE. Stored measures are read unfiltered and then tested:
     * visible mode keeps those the member filter accepts, invisible mode those the invisible
     * filter accepts, and a null invisible filter keeps none. Calculated measures follow. Stored
     * rows report SUM aggregation and the requested flag; calculated rows report CALCULATED and
     * their own visibility.
     */
    @Override
    public List<IXmlaMDSchemaMeasure> getMDSchemaMeasure(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        XmlaPropertyVisibility visibility = getOptionalBitMap(restrictions, "MEASURE_VISIBILITY",
                XmlaPropertyVisibility.VISIBLE);
        boolean visible = visibility.has(XmlaPropertyVisibility.VISIBLE);

        List<IXmlaMDSchemaMeasure> measures = new ArrayList<>();

        OlapSchema catalog = getExistingCatalogReadMode(context, properties);

        forEachCube(context, restrictions, catalog, new ForEachCube() {
            @Override
            public void apply(OlapSchema catalog, OlapCube cube) throws XmlaProxyException {
                IOlapDimensionsPermission dimensionsPermission = getDimensionsPermissions(context, catalog, cube);
                OlapNameContext nameContext = dimensionsPermission.getNamingContext(context.getNameContext());

                String cubeName = cube.getName(nameContext);

                OlapMemberFilter visibleMemberFilter = getSchemaPermissionsMemberFilter(context, catalog, cube);

                OlapMemberFilter invisibleMemberFilter = getSchemaPermissionsInvisibleMemberFilter(context, catalog, cube);

                OlapMeasuresDimension measure = cube.getMeasuresDimension();

                //add only measures available through securities
                for (OlapMeasureMember measureMember : measure.getMeasureMembers(null)) {
                    if ((visible && OlapMemberFilterHelper.isAccepting(visibleMemberFilter, measureMember))
                            || (!visible && invisibleMemberFilter != null &&
                            invisibleMemberFilter.isAccepting(measureMember))) {
                        // Measure group and display folder are never null in the row: the folder
                        // is first adjusted for the caller by fixDisplayFolder, and any null
                        // becomes an empty string.
                        measures.add(new XmlaMDSchemaMeasureBean(catalog.getName(), cubeName,
                                measureMember.getName(nameContext), measureMember.getUniqueName(nameContext),
                                measureMember.getCaption(context.getLocale(), nameContext),
                                coalesceNull(measureMember.getMeasureGroupName(), ""),
                                XmlaMeasureAggregator.MDMEASURE_AGGR_SUM, null, visible,
                                coalesceNull(fixDisplayFolder(context, measureMember.getDisplayFolder(context.getLocale(), nameContext)), "")));
                    }
                }

                // Session and cube calculated members reported visible, see getCalcMembers;
                // members that are not measures are skipped below.
                List<OlapMember> cmembers = getCalcMembers(context, cube);

                for (OlapMember cmember : cmembers) {
                    //only measures
                    if (cmember.isMeasure()) {
                        // For calculated measures the member's own visibility flag takes part in
                        // both modes, and in invisible mode the member filter is not consulted.
                        if ((visible && cmember.isVisible() && OlapMemberFilterHelper.isAccepting(visibleMemberFilter, cmember))
                                || (!visible && !cmember.isVisible())) {
                            measures.add(new XmlaMDSchemaMeasureBean(catalog.getName(), cubeName,
                                    cmember.getName(nameContext),
                                    cmember.getUniqueName(nameContext),
                                    cmember.getCaption(context.getLocale(), nameContext),
                                    coalesceNull(cmember.getAssociatedMeasureGroup(), ""),
                                    XmlaMeasureAggregator.MDMEASURE_AGGR_CALCULATED, null,
                                    cmember.isVisible(),
                                    coalesceNull(fixDisplayFolder(context, cmember.getDisplayFolder(context.getLocale(), nameContext)), "")));
                        }
                    }
                }
            }
        });

        return measures;
    }

    /**
     * Returns every XmlaLiteral constant in declaration order; restrictions are not applied.
     */
    @Override
    public List<IXmlaDiscoverLiteral> getLiteral(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) {
        List<IXmlaDiscoverLiteral> list = new ArrayList<>();
        Collections.addAll(list, XmlaLiteral.values());
        return list;
    }

    /**
     * Per visited cube a fixed precedence applies: MEMBER_UNIQUE_NAME with TREE_OP, else
     * LEVEL_UNIQUE_NAME, else HIERARCHY_UNIQUE_NAME, and a cube with none of them throws. Rows are
     * gathered per cube, optionally filtered by MEMBER_TYPE, stripped of properties when they span
     * more than one level, sorted by rank and appended, so ordering is per cube rather than
     * global.
     */
    @Override
    public List<IXmlaMDSchemaMember> getMDSchemaMember(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        List<IXmlaMDSchemaMember> outMembers = new ArrayList<>();

        OlapSchema catalog = getExistingCatalogReadMode(context, properties);

        forEachCube(context, restrictions, catalog, new ForEachCube() {
            @Override
            public void apply(OlapSchema catalog, OlapCube cube) throws XmlaProxyException {
                List<IXmlaMDSchemaMember> members = new ArrayList<>();

                String cubeName = cube.getName(context.getNameContext());

                IOlapDimensionsPermission perms = getDimensionsPermissions(context, catalog, cube);
                OlapNameContext nc = perms.getNamingContext(context.getNameContext());

                // A new helper per cube, so property evaluation state never carries from one cube
                // to the next.
                MemberPropertyHelper memberPropertyHelper = new MemberPropertyHelper(context.getLocale(),
                        nc, perms, cubeName);

                OlapMemberFilter memberFilter = getSchemaPermissionsMemberFilter(context, catalog, cube);

                String memberUniqueName = getRestrictionValue(restrictions, "MEMBER_UNIQUE_NAME");
                String levelUniqueName = getRestrictionValue(restrictions, "LEVEL_UNIQUE_NAME");
                String hierarchyUniqueName = getRestrictionValue(restrictions, "HIERARCHY_UNIQUE_NAME");

                if (memberUniqueName != null) {
                    // TREE_OP defaults to SELF, so a plain member lookup returns only that member.
                    XmlaTreeOp treeOp = getOptionalBitMap(restrictions, "TREE_OP",
                            XmlaTreeOp.MDTREEOP_SELF);

                    populateMDSchemaMemberTreeOp(memberFilter, memberPropertyHelper, context, catalog,
                            properties, members, cubeName, memberUniqueName, treeOp);
                } else if (levelUniqueName != null) {
                    // With a level, TREE_OP must be absent or SELF. The raw string is read first
                    // only to learn whether it is present at all.
                    String treeOp = getRestrictionValue(restrictions, "TREE_OP");
                    if (treeOp != null) {
                        XmlaTreeOp xTreeOp = getOptionalBitMap(restrictions, "TREE_OP",
                                XmlaTreeOp.MDTREEOP_SELF);

                        if (!XmlaTreeOp.MDTREEOP_SELF.equals(xTreeOp)) {
                            throw new XmlaServerProxyException("unsupported TREE_OP [" + treeOp + "]");
                        }
                    }

                    // The level name is evaluated as MDX against this cube and cast, so it must
                    // name a level.
                    OlapLevel level = (OlapLevel) executeMdxValueExpression(context, properties, cubeName, levelUniqueName);

                    // Members come from the level filtered by the role's member filter. The
                    // iterator is reset before the first next(), and next() returns null at the
                    // end, which ends the loop.
                    OlapIterator<OlapMember> lmembers = level.getMembers(memberFilter).getIterator(false);

                    lmembers.reset();
                    OlapMember member;
                    while ((member = lmembers.next()) != null) {
                        addMember(memberPropertyHelper, context, catalog, members, cubeName, member);
                    }

                    //check if we have level's calc members
                    addLevelCalcMembers(memberFilter, memberPropertyHelper, context, catalog, members, cubeName,
                            level);
                } else if (hierarchyUniqueName != null) {
                    // A dimension name also works when the dimension has a single permitted
                    // hierarchy; a null result adds nothing for this cube.
                    OlapHierarchy hierarchy = lookupHierarchy(context, catalog, properties, cubeName,
                            hierarchyUniqueName);
                    if (hierarchy != null) {
                        IOlapHierarchyPermission hierarchyPermissions =
                                getHierarchyPermissions(context, catalog, cube, hierarchy);

                        List<OlapLevel> levels = hierarchy.getLevels(hierarchyPermissions);

                        // LEVEL_NUMBER limits both stored and calculated members to one level; the
                        // levels scanned are those the hierarchy permission allows.
                        Integer levelNumber = getRestrictionValueAsInteger(restrictions,
                                "LEVEL_NUMBER");

                        for (OlapLevel level : levels) {
                            if (levelNumber != null) {
                                if (!levelNumber.equals(level.getLevelNumber())) {
                                    continue;
                                }
                            }

                            OlapIterator<OlapMember> lmembers = level.getMembers(memberFilter).getIterator(false);

                            lmembers.reset();
                            OlapMember member;
                            while ((member = lmembers.next()) != null) {
                                addMember(memberPropertyHelper, context, catalog, members, cubeName, member);
                            }
                        }

                        //check if we have hierarchy's calc members
                        addHierarchyCalcMembers(memberFilter, memberPropertyHelper, context, catalog, members,
                                cubeName, hierarchy, levelNumber);
                    }
                } else {
                    throw new XmlaServerProxyException("unknown or missing restriction [" + restrictions + "]");
                }

                //MEMBER_TYPE: applied after all retrieval

                XmlaMemberType memberType = getRestrictionValueAsEnum(restrictions,
                        "MEMBER_TYPE", XmlaMemberType.class, null);
                // MEMBER_TYPE is compared by equality with the type addMember assigned, so FORMULA
                // selects calculated members and REGULAR only plain ones.
                List<IXmlaMDSchemaMember> filteredMembers;
                if (memberType != null) {
                    filteredMembers = filterMembers(members, memberType);
                } else {
                    filteredMembers = members;
                }

                // Must run after every member of this cube has been added: evalProperties may have
                // switched evaluation off part way, and this pass then clears the properties from
                // every row, including those filled earlier.
                memberPropertyHelper.assertEvaluatedProperties(filteredMembers);

                // Sorting happens after filtering, so calculated members appended last are placed
                // among the others by their rank.
                Collections.sort(filteredMembers, XmlaMDSchemaMemberBean.RANK_COMPARATOR);

                outMembers.addAll(filteredMembers);
            }
        });

        return outMembers;
    }

    /**
     * Keeps the input order; the result may be empty when no row has the requested type.
     */
    private List<IXmlaMDSchemaMember> filterMembers(List<IXmlaMDSchemaMember> members,
            XmlaMemberType memberType) {
        List<IXmlaMDSchemaMember> filteredMembers = new ArrayList<>();
        for (IXmlaMDSchemaMember member : members) {
            if (memberType.equals(member.getMemberType())) {
                filteredMembers.add(member);
            }
        }

        return filteredMembers;
    }

    /**
     * Handles the TREE_OP flags in a fixed order, children, siblings, parent, self, so a combined
     * request lists rows in that order. A unique name that resolves to no member adds nothing.
     * DESCENDANTS or ANCESTORS throw, but only after the other flags have already added rows to
     * members.
     */
    private void populateMDSchemaMemberTreeOp(@Nullable OlapMemberFilter memberFilter,
            MemberPropertyHelper memberPropertyHelper, XmlaQueryContext context, OlapSchema catalog,
            List<XmlaProperty> properties, List<IXmlaMDSchemaMember> members, String cubeName,
            String memberUniqueName, XmlaTreeOp treeOp) throws XmlaProxyException {
        OlapMember member = lookupMember(context, catalog, properties, cubeName, memberUniqueName);

        if (member == null) {
            return;
        }

        //TREE_OP: every requested flag applies

        if (treeOp.has(XmlaTreeOp.MDTREEOP_CHILDREN)) {
            // Children are read unfiltered and each one is checked against the member filter
            // before it is added.
            OlapIterator<OlapMember> children = member.getChildren(null);

            children.reset();
            OlapMember child;
            while ((child = children.next()) != null) {
                if (OlapMemberFilterHelper.isAccepting(memberFilter, child)) {
                    addMember(memberPropertyHelper, context, catalog, members, cubeName, child);
                }
            }

            //also parent's calc members
            addChildCalcMembers(memberFilter, memberPropertyHelper, context, catalog, members, cubeName,
                    member);
        }

        if (treeOp.has(XmlaTreeOp.MDTREEOP_SIBLINGS)) {
            // add all direct level's members
            OlapLevel mlevel = member.getLevel();

            // Siblings are all members of the member's level, not only those sharing its parent;
            // the member itself is skipped through OlapMember.equal.
            OlapIterator<OlapMember> siblings = mlevel.getMembers(null).getIterator(false);
            siblings.reset();
            OlapMember sibling;
            while ((sibling = siblings.next()) != null) {
                if (OlapMember.equal(sibling, member)) {
                    continue;
                }

                if (OlapMemberFilterHelper.isAccepting(memberFilter, sibling)) {
                    addMember(memberPropertyHelper, context, catalog, members, cubeName, sibling);
                }
            }

            //also level's calc members !
            addLevelCalcMembers(memberFilter, memberPropertyHelper, context, catalog, members, cubeName,
                    mlevel);
        }

        if (treeOp.has(XmlaTreeOp.MDTREEOP_PARENT)) {
            // The filter check is applied to the parent that is added.
            if (member.getParent() != null && OlapMemberFilterHelper.isAccepting(memberFilter, member.getParent())) {
                addMember(memberPropertyHelper, context, catalog, members, cubeName, member.getParent());
            }
        }

        if (treeOp.has(XmlaTreeOp.MDTREEOP_SELF)) {
            if (OlapMemberFilterHelper.isAccepting(memberFilter, member)) {
                addMember(memberPropertyHelper, context, catalog, members, cubeName, member);
            }
        }

        if (treeOp.has(XmlaTreeOp.MDTREEOP_DESCENDANTS)) {
            throw new XmlaServerProxyException("unsupported TREE_OP [" + treeOp + "]");
        }

        if (treeOp.has(XmlaTreeOp.MDTREEOP_ANCESTORS)) {
            throw new XmlaServerProxyException("unsupported TREE_OP [" + treeOp + "]");
        }
    }

    /**
     * Turns any unique name into one member: a measures dimension gives its default measure,
     * another dimension gives the default member of its only permitted hierarchy or null when it
     * has several, a hierarchy gives its non-null default member, a member is returned as is, and
     * anything else gives null.
     */
    @Nullable
    private OlapMember lookupMember(XmlaQueryContext context, OlapSchema catalog,
            List<XmlaProperty> properties, String cubeName, String memberUniqueName)
            throws XmlaProxyException {
        try {
            OlapEntity entity = executeMdxValueExpression(context, properties, cubeName, memberUniqueName);

            if (entity instanceof OlapDimension dimension) {
                OlapCube cube = getCube(context, catalog, cubeName);

                if (dimension instanceof OlapMeasuresDimension) {
                    OlapMemberFilter tupleFilter = getSchemaPermissionsMemberFilter(context, catalog, cube);
                    return ((OlapMeasuresDimension) dimension).getDefaultMeasure(tupleFilter);
                } else {
                    IOlapDimensionsPermission dimensionsPermission = getDimensionsPermissions(context, catalog,
                            cube);

                    if (dimension.isSingleHierarchy(dimensionsPermission)) {
                        return dimension.getSingleHierarchy(dimensionsPermission)
                                .getNonNullDefaultMember(dimensionsPermission.getMemberFilter());
                    } else {
                        return null;
                    }
                }
            } else if (entity instanceof OlapHierarchy) {
                OlapCube cube = getCube(context, catalog, cubeName);
                OlapMemberFilter tupleFilter = getSchemaPermissionsMemberFilter(context, catalog, cube);

                OlapHierarchy hierarchy = (OlapHierarchy) entity;

                return hierarchy.getNonNullDefaultMember(tupleFilter); //may return measures member
            } else if (entity instanceof OlapMember) {
                return (OlapMember) entity;
            } else {
                return null;
            }
        } catch (OlapEvaluationException ex) {
            // Unknown entity, hierarchy or measure errors mean the name is simply not found and
            // give null; any other evaluation error propagates to the caller.
            if (ex.isCausedBy(OlapErrorCode.UNKNOWN_ENTITY)
                    || ex.isCausedBy(OlapErrorCode.UNKNOWN_DIMENSION_HIERARCHY)
                    || ex.isCausedBy(OlapErrorCode.UNKNOWN_MEASURE)) {
                return null;
            }
            throw ex;
        }
    }

    /**
     * Adds the calculated members of this hierarchy that the filter accepts, optionally only at
     * one level number. Nothing happens when the cube name no longer resolves.
     */
    private void addHierarchyCalcMembers(@Nullable OlapMemberFilter memberFilter,
            MemberPropertyHelper memberPropertyHelper, XmlaQueryContext context,
            OlapSchema catalog, List<IXmlaMDSchemaMember> members, String cubeName,
            OlapHierarchy hierarchy, @Nullable Integer levelNumber) {
        OlapCube cube = getCube(context, catalog, cubeName);
        if (cube == null) {
            return;
        }

        List<OlapMember> cmembers = getCalcMembers(context, cube);

        for (OlapMember cmember : cmembers) {
            if (cmember.getHierarchy().equals(hierarchy)) {
                if (levelNumber != null) {
                    OlapLevel level = cmember.getLevel();

                    if (!levelNumber.equals(level.getLevelNumber())) {
                        continue;
                    }
                }

                if (OlapMemberFilterHelper.isAccepting(memberFilter, cmember)) {
                    addMember(memberPropertyHelper, context, catalog, members, cubeName, cmember);
                }
            }
        }
    }

    /**
     * Level match uses equals, so only calculated members placed on exactly this level are added.
     */
    private void addLevelCalcMembers(@Nullable OlapMemberFilter memberFilter,
            MemberPropertyHelper memberPropertyHelper, XmlaQueryContext context, OlapSchema catalog,
            List<IXmlaMDSchemaMember> members, String cubeName, OlapLevel level) {
        OlapCube cube = getCube(context, catalog, cubeName);
        if (cube == null) {
            return;
        }

        List<OlapMember> cmembers = getCalcMembers(context, cube);

        for (OlapMember cmember : cmembers) {
            if (cmember.getLevel().equals(level)) {
                if (OlapMemberFilterHelper.isAccepting(memberFilter, cmember)) {
                    addMember(memberPropertyHelper, context, catalog, members, cubeName, cmember);
                }
            }
        }
    }

    /**
     * Adds calculated members whose parent equals the given member, the calculated counterpart of
     * the CHILDREN flag.
     */
    private void addChildCalcMembers(@Nullable OlapMemberFilter memberFilter,
            MemberPropertyHelper memberPropertyHelper, XmlaQueryContext context,
            OlapSchema catalog, List<IXmlaMDSchemaMember> members, String cubeName,
            OlapMember parent) {
        OlapCube cube = getCube(context, catalog, cubeName);
        if (cube == null) {
            return;
        }

        List<OlapMember> cmembers = getCalcMembers(context, cube);

        for (OlapMember cmember : cmembers) {
            if (parent.equals(cmember.getParent())) {
                if (OlapMemberFilterHelper.isAccepting(memberFilter, cmember)) {
                    addMember(memberPropertyHelper, context, catalog, members, cubeName, cmember);
                }
            }
        }
    }

    /**
     * A measures dimension maps to its measure hierarchy; another dimension maps to its single
     * permitted hierarchy, or null when it has several; any other entity is cast to OlapHierarchy.
     */
    @Nullable
    private OlapHierarchy lookupHierarchy(XmlaQueryContext context, OlapSchema catalog,
            List<XmlaProperty> properties, String cubeName, String uniqueName)
            throws XmlaProxyException {
        OlapEntity entity = executeMdxValueExpression(context, properties, cubeName, uniqueName);

        if (entity instanceof OlapDimension dimension) {
            if (dimension.isMeasures()) {
                return dimension.getMeasureHierarchy();
            } else {
                IOlapDimensionsPermission dimensionsPermission = getDimensionsPermissions(context, catalog,
                        getCube(context, catalog, cubeName));

                if (dimension.isSingleHierarchy(dimensionsPermission)) {
                    return dimension.getSingleHierarchy(dimensionsPermission);
                } else {
                    return null;
                }
            }
        } else {
            return (OlapHierarchy) entity;
        }
    }

    /**
     * The unique name is evaluated as MDX against the named cube and the result is cast, so the
     * name must denote a dimension.
     */
    private OlapDimension lookupDimension(XmlaQueryContext context, List<XmlaProperty> properties,
            String cubeName, String uniqueName) throws XmlaProxyException {
        OlapEntity entity = executeMdxValueExpression(context, properties, cubeName, uniqueName);
        return (OlapDimension) entity;
    }

    /**
     * Builds one member row. Cancellation of the request is checked first so long member walks
     * stop early. The parent level is 0 and the parent name null for a root member. Type
     * precedence is calculated, then all, then measure, then regular, so a calculated measure
     * reports FORMULA. Properties come from the shared helper and may be null.
     */
    private void addMember(MemberPropertyHelper memberPropertyHelper, XmlaQueryContext context,
            OlapSchema catalog, List<IXmlaMDSchemaMember> members, String cubeName, OlapMember member) {
        DorveFenRequest.assertNotCancelled("xmla-member");  //(speedup cancel !)

        OlapCube cube = getCube(context, catalog, cubeName);

        IOlapDimensionsPermission dimensionsPermission = getDimensionsPermissions(context, catalog, cube);
        OlapNameContext nameContext = dimensionsPermission.getNamingContext(context.getNameContext());
        Locale locale = context.getLocale();
        String dimUName = member.getDimension().getUniqueName(nameContext);
        String hierarchyUName = member.getHierarchy().getUniqueName(nameContext);
        String levelUName = member.getLevel().getUniqueName(nameContext);
        int levelNumber = member.getLevel().getLevelNumber();
        String memberName = member.getName(nameContext);
        String memberCaption = fixMemberCaption(locale, nameContext, dimensionsPermission, cubeName, member);
        String memberUName = member.getUniqueName(nameContext);
        // Children cardinality uses the same member filter from the cube's dimensions permission
        // as the rest of the row.
        int childrenCardinality = member.getXmlaChildrenCardinality(getDimensionsPermissions(context, catalog, cube)
                .getMemberFilter());

        OlapMember parent = member.getParent();

        int parentLevel = parent != null ? parent.getLevel().getLevelNumber() : 0;
        String parentUName = parent != null ? parent.getUniqueName(nameContext) : null;

        XmlaMemberType memberType;

        if (member.isCalculated()) {
            memberType = XmlaMemberType.MDMEMBER_TYPE_FORMULA;
        } else if (member.isAll()) {
            memberType = XmlaMemberType.MDMEMBER_TYPE_ALL;
        } else if (member.isMeasure()) {
            memberType = XmlaMemberType.MDMEMBER_TYPE_MEASURE;
        } else {
            memberType = XmlaMemberType.MDMEMBER_TYPE_REGULAR;
        }

        OlapMemberKey memberKey = member.getKey();
        // A member without a key reports a null key; otherwise the key is rendered through its
        // scalar entity as a string.
        String memberKeyAsString = memberKey == null ? null : memberKey.asScalarEntity().asString();

        XmlaMDSchemaMemberProperties properties = memberPropertyHelper.evalProperties(
                dimensionsPermission.getMemberFilter(), member);

        members.add(new XmlaMDSchemaMemberBean(catalog.getName(), cubeName, dimUName,
                hierarchyUName, levelUName, levelNumber, memberName, memberCaption, memberUName,
                childrenCardinality, parentLevel, parentUName, memberKeyAsString, memberType,
                properties, member.getRank()));
    }

    /**
     * The caption is produced by evaluating the intrinsic MEMBER_CAPTION property with an
     * evaluation context built for this cube and locale, not by reading the member's caption
     * directly.
     */
    private String fixMemberCaption(Locale locale, OlapNameContext nameContext, IOlapDimensionsPermission dimensionsPermission, String cubeName, OlapMember member) {
        OlapMemberPropertyEvalContext evalContext = new OlapMemberPropertyEvalContext(locale, nameContext,
                dimensionsPermission, cubeName);
        OlapScalarEntity caption = OlapIntrinsicMemberProperties.MEMBER_CAPTION.eval(evalContext, member);
        return caption.asString();
    }

    /**
     * Sets come from two sources: schema sets allowed by the permissions without perspective, then
     * every session set for the catalog, which are not checked against permissions here. A set is
     * kept when it passes the CUBE_NAME and SET_NAME restrictions and, with CUBE_NAME, when every
     * hierarchy of its first tuple belongs to that cube.
     */
    @Override
    public List<IXmlaMDSchemaSet> getMDSchemaSet(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        List<IXmlaMDSchemaSet> items = new ArrayList<>();

        OlapSchema catalog = getExistingCatalogReadMode(context, properties);

        List<OlapSetDeclaration> sets = new ArrayList<>();

        IOlapSchemaPermission perms = getSchemaPermissionsWithoutPerspective(context, catalog);

        for (OlapSetDeclaration setDeclaration : catalog.getSetDeclarations()) {
            if (perms.isSetAuthorized(setDeclaration.getSetName())) {
                sets.add(setDeclaration);
            }
        }

        sets.addAll(context.getSessionSetDeclarations(catalog));

        String cubeName = getRestrictionValue(restrictions, "CUBE_NAME");
        String setName = getRestrictionValue(restrictions, "SET_NAME");

        for (OlapSetDeclaration set : sets) {
            // Resolving gives the cube's own name for the set's declared cube; a set with no cube
            // resolves to null and therefore passes any CUBE_NAME.
            String resolvedSetCubeName = resolveSetCubeName(context, catalog, set.getCubeName());

            // Example: with CUBE_NAME Sales, a set declared on Budget is skipped, while a set
            // without a cube is kept and reported under Sales.
            if (resolvedSetCubeName != null && cubeName != null && !cubeName.equals(resolvedSetCubeName)) {
                continue;
            }

            if (setName != null && !setName.equals(set.getSetName())) {
                continue;
            }

            // An unknown CUBE_NAME skips every set, including sets that have no cube of their own.
            OlapCube cube = null;
            if (cubeName != null) {
                cube = getCube(context, catalog, cubeName);
                if (cube == null) {
                    continue;
                }
            }

            // Without CUBE_NAME the cube stays null and the dimensions permission is requested for
            // a null cube.
            IOlapDimensionsPermission dimensionsPermission = getDimensionsPermissions(context, catalog, cube);
            OlapNameContext nameContext = dimensionsPermission.getNamingContext(context.getNameContext());

            List<OlapHierarchy> hierarchies = getSetDimensionality(context, properties, catalog, set);

            boolean setIsNotForCube = false;

            if (cube != null) {
                for (OlapHierarchy hierarchy : hierarchies) {
                    if (!cube.isOwnDimension(hierarchy.getDimension())) {
                        //most probably not a set for this cube
                        setIsNotForCube = true;
                        break;
                    }
                }
            }

            if (setIsNotForCube) {
                continue;
            }

            // Hierarchy unique names joined with commas; empty when the set's dimensionality could
            // not be evaluated.
            String setHierarchies = CdCollections.toString(hierarchies, "", ",",
                    new CdCollections.Stringfier<OlapHierarchy>() {
                        @Override
                        public String toString(OlapHierarchy hierarchy) {
                            return hierarchy.getUniqueName(nameContext);
                        }
                    });

            String caption = set.getSetCaption(context.getLocale(), catalog);

            // Scope, static or dynamic evaluation context and caption come from the declaration.
            // The display folder goes through fixDisplayFolder without coalescing, so it may be
            // null in the row.
            items.add(new XmlaMDSchemaSetBean(catalog.getName(), resolvedSetCubeName == null ? cubeName :
                    resolvedSetCubeName, set.getSetName(),
                    set.isSessionScoped() ? XmlaSetScope.MDSET_SCOPE_SESSION : XmlaSetScope.MDSET_SCOPE_GLOBAL,
                    null, set.getMdx(), setHierarchies, caption, fixDisplayFolder(context, set.getDisplayFolder()),
                    set.isDynamicEvaluation() ? XmlaSetEvaluationContext.MDSET_RESOLUTION_DYNAMIC :
                            XmlaSetEvaluationContext.MDSET_RESOLUTION_STATIC));
        }

        return items;
    }

    /**
     * Evaluates the set once to learn its hierarchies: a set bound to a cube uses that cube,
     * otherwise a static-set evaluation cube over the schema. Request properties override the
     * engine properties for this evaluation. Only the first tuple is read; an empty set, or a
     * result that cannot be turned into a set, gives an empty list.
     */
    private List<OlapHierarchy> getSetDimensionality(XmlaQueryContext context,
            List<XmlaProperty> requestXmlaProperties, OlapSchema schema,
            OlapSetDeclaration set) {
        String setCubeName = set.getCubeName();

        OlapCube cube;
        if (setCubeName != null) {
            cube = getCube(context, schema, setCubeName);
        } else {
            cube = new OlapSchemaStaticSetFormulaEvaluationCube(schema);
        }

        // A declared cube name that no longer resolves throws a RuntimeException here, before the
        // try block, so the catch below does not turn it into an empty list.
        if (cube == null) {
            throw new RuntimeException("internal error : missing set's cube");
        }

        try {
            OlapEngineRequestContext olapEngineRequestContext = context.getOlapEngineRequestContext();
            List<OlapProperty> requestOlapProperties = createDorveFenProperties(requestXmlaProperties);
            OlapProperties olapProperties = olapEngineRequestContext.getOlapEngineProperties()
                    .override(requestOlapProperties);
            OlapMdxStatementWithCubeSelectExecutionContext sContext =
                    new OlapMdxStatementWithCubeSelectExecutionContext(olapEngineRequestContext,
                            olapProperties, null, null, schema, cube, true);

            OlapEvaluationContext evaluationContext =
                    new OlapExcelSetEvaluationContext(sContext, set.isDynamicEvaluation());

            OlapEntityIdentifier setIdentifier = new OlapEntityIdentifier(new String[]{set.getSetName()});
            OlapNonScalarEntity evaluated = evaluationContext.lookupSetByMdxIdentifier(setIdentifier);

            List<OlapHierarchy> hierarchies = new ArrayList<>();

            GFContext gContext = evaluationContext.createGFContext();
            IOlapPrepareContext pContext = gContext.getPrepareContext();

            if (evaluated.isToSetApplicable(pContext)) {
                OlapTupleSet<? extends OlapTuple> asSet = evaluated.toSet(pContext);
                OlapIterator<? extends OlapTuple> tuples = asSet.getIterator(false);
                tuples.reset();
                OlapTuple tuple = tuples.next();
                if (tuple != null) {
                    hierarchies.addAll(tuple.getTupleHierarchies());
                }
            }

            return hierarchies;
        } catch (RuntimeException ex) {
            OlapLoggers.XMLA_REQUEST.warn("XMLA set evaluation error", ex);
        }

        return Collections.emptyList();
    }

    @Override
    public List<IXmlaMDSchemaKPI> getMDSchemaKPI(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        // KPIs are not exposed; the list is always empty.
        return Collections.emptyList();
    }

    /**
     * One row per measure group name exposed by the cube permission, with a caption from the
     * schema localization in the request locale.
     */
    @Override
    public List<IXmlaMDSchemaMeasureGroup> getMDSchemaMeasureGroup(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        List<IXmlaMDSchemaMeasureGroup> list = new ArrayList<>();

        OlapSchema catalog = getExistingCatalogReadMode(context, properties);

        forEachCube(context, restrictions, catalog, new ForEachCube() {
            @Override
            public void apply(OlapSchema catalog, OlapCube cube) throws XmlaProxyException {
                String cubeName = cube.getName(context.getNameContext());

                Set<String> groups = cube.getMeasureGroupNames(getCubePermissions(context, catalog, cube));

                for (String groupName : groups) {
                    OlapSchemaLocalization localization = catalog.getLocalization();
                    String caption = localization.getMeasureGroupCaption(context.getLocale(),
                            cube, groupName);

                    list.add(new XmlaMDSchemaMeasureGroupBean(catalog.getName(), cubeName,
                            groupName, caption, "-", true));
                }
            }
        });

        return list;
    }

    /**
     * For each measure group exposed by the cube permission, every own non-measure dimension
     * returned for that group gets a row pairing cardinality ONE on the group side with MANY on
     * the dimension side, ending with the dimension's base hierarchy unique name.
     */
    @Override
    public List<IXmlaMDSchemaMeasureGroupDimension> getMDSchemaMeasureGroupDimension(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        List<IXmlaMDSchemaMeasureGroupDimension> items = new ArrayList<>();

        OlapSchema catalog = getExistingCatalogReadMode(context, properties);

        forEachCube(context, restrictions, catalog, new ForEachCube() {
            @Override
            public void apply(OlapSchema catalog, OlapCube cube) throws XmlaProxyException {
                Set<String> measureGroupNames = cube.getMeasureGroupNames(
                        getCubePermissions(context, catalog, cube));

                IOlapSchemaPermission schemaPermissions = getSchemaPermissions(context, catalog);
                IOlapDimensionsPermission dimensionsPermission =
                        schemaPermissions.getDimensionsPermissions(cube);

                OlapNameContext nameContext = dimensionsPermission.getNamingContext(context.getNameContext());

                for (String measureGroupName : measureGroupNames) {
                    List<OlapDimension> dimensions = cube.getOwnDimensionsWithoutMeasures(dimensionsPermission,
                            measureGroupName);

                    for (OlapDimension dimension : dimensions) {
                        items.add(new XmlaMDSchemaMeasureGroupDimensionBean(catalog.getName(),
                                cube.getName(context.getNameContext()),
                                measureGroupName,
                                XmlaPropertyCardinality.ONE,
                                dimension.getUniqueName(nameContext),
                                XmlaPropertyCardinality.MANY,
                                true,
                                false,
                                null,
                                dimension.getBaseHierarchy().getUniqueName(nameContext)));
                    }
                }
            }
        });

        return items;
    }

    /**
     * Only drillthrough actions at cell or member coordinates are produced: ACTION_TYPE must be
     * non-empty with the drillthrough bit, and CUBE_NAME and COORDINATE must both be present. The
     * coordinate is evaluated as MDX and must give a tuple; any other case yields an empty list.
     */
    @Override
    public List<IXmlaMDSchemaAction> getMDSchemaAction(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        List<IXmlaMDSchemaAction> items = new ArrayList<>();

        OlapSchema catalog = getExistingCatalogReadMode(context, properties);

        String actionTypesB = getRestrictionValue(restrictions, "ACTION_TYPE");
        // A missing or empty ACTION_TYPE leaves actionTypes null, which means no actions at all.
        XmlaActionType actionTypes = CdStringUtils.isNotEmpty(actionTypesB) ?
                getOptionalBitMap(restrictions, "ACTION_TYPE", XmlaActionType.MDACTION_TYPE_DRILLTHROUGH) : null;

        boolean drillthrough = actionTypes != null &&
                actionTypes.has(XmlaActionType.MDACTION_TYPE_DRILLTHROUGH);

        if (drillthrough) {
            XmlaCoordinateType coordinateType = getRestrictionValueAsEnum(restrictions,
                    "COORDINATE_TYPE", XmlaCoordinateType.class, null);

            if (coordinateType == XmlaCoordinateType.MDACTION_COORDINATE_CELL ||
                    coordinateType == XmlaCoordinateType.MDACTION_COORDINATE_MEMBER) {

                String cubeName = getRestrictionValue(restrictions, "CUBE_NAME");
                String coordinate = getRestrictionValue(restrictions, "COORDINATE");

                if (cubeName != null && coordinate != null) {
                    OlapTuple tuple = lookupTupleForAction(context, properties, cubeName,
                            coordinate);

                    if (tuple != null) {
                        String application = "";
                        XmlaCubeSource cubeSource = null;

                        if (tuple.isCalculated()) {
                            //@note: default drillthrough action for calculated tuples

                            String schemaName = '[' + CdMdxUtils.escape(catalog.getName()) + ']';

                            // Example: coordinate [Measures].[Margin] gives DRILLTHROUGH SELECT
                            // [Measures].[Margin] on 0 FROM [<escaped catalog>], the catalog name
                            // passing through CdMdxUtils.escape before it is bracketed.
                            String dtStatement = "DRILLTHROUGH SELECT " + coordinate +
                                    " on 0 FROM " + schemaName;

                            // The action name and caption are the localized text for the key
                            // calcMemberDefaultDrillthroughAction.
                            OlapBabylonService babylon = context.getBabylon();
                            String dtName = babylon.translate("calcMemberDefaultDrillthroughAction",
                                    new Serializable[0]);

                            items.add(new XmlaMDSchemaActionBean(catalog.getName(), cubeName, dtName,
                                    XmlaActionType.MDACTION_TYPE_DRILLTHROUGH,
                                    coordinate, coordinateType, dtName, null, dtStatement,
                                    "", XmlaActionInvocation.MDACTION_INVOCATION_INTERACTIVE,
                                    cubeSource));
                        }

                        try {
                            // Drillthrough actions defined in the schema for this tuple are added
                            // after the default one, each with its statement built for the cube
                            // and coordinate.
                            List<OlapDrillthroughAction> actions = catalog.getDrillthroughActions(cubeName, tuple);

                            actions.stream().forEach(a -> {
                                items.add(new XmlaMDSchemaActionBean(catalog.getName(), cubeName, a.getName(),
                                        XmlaActionType.MDACTION_TYPE_DRILLTHROUGH, coordinate,
                                        coordinateType, a.getName(), null,
                                        a.getStatement(cubeName, coordinate),
                                        "", XmlaActionInvocation.MDACTION_INVOCATION_INTERACTIVE,
                                        cubeSource));
                            });
                        } catch (Exception ex) {
                            OlapLoggers.XMLA_REQUEST.warn("ACTIONS: could not retrieve additional drillthrough actions " +
                                    "for [ " + coordinate + " ]", ex);
                            // On any failure here the warning is logged and the method returns
                            // null instead of a list, so any default action already added is not
                            // returned.
                            return null;
                        }
                    }
                }
            }
        }

        return items;
    }

    /**
     * Evaluates the coordinate and accepts only a tuple; any other entity or any exception is
     * logged and gives null, so a bad coordinate makes action discovery return nothing rather than
     * fail.
     */
    @Nullable
    private OlapTuple lookupTupleForAction(XmlaQueryContext context, List<XmlaProperty> properties,
            String cubeName, String memberUniqueName) {
        try {
            OlapEntity entity = executeMdxValueExpression(context, properties, cubeName, memberUniqueName);
            if (entity instanceof OlapTuple) {
                return (OlapTuple) entity;
            } else {
                OlapLoggers.XMLA_REQUEST.warn("ACTIONS: unexpected MDX entity [ " + memberUniqueName +
                        " ] : " + entity.getClass());
                return null;
            }
        } catch (Exception ex) {
            OlapLoggers.XMLA_REQUEST.warn("ACTIONS: could not retrieve the MDX entity [ " + memberUniqueName +
                    " ]", ex);
            return null;
        }
    }

    /**
     * Runs the compiled statement and turns the engine result into a multidimensional dataset: a
     * statement result goes to XmlaServerDataSetHelper, a script result to
     * XmlaServerDataSetScriptHelper, and a wrapper holding neither throws.
     */
    @Override
    public IXmlaMDDataSet executeMDXStatement(XmlaQueryContext context, String statement,
            List<XmlaProperty> properties) throws XmlaProxyException {
        IXmlaMDDataSet result = executeQuery(context, statement, properties, new MdxResultProcessor<IXmlaMDDataSet>() {
            @Override
            public IXmlaMDDataSet processResult(OlapResStatementDataSetWrapper resultWrapper)
                    throws XmlaProxyException {
                OlapResStatementDataSet statementResult = resultWrapper.getStatement();
                if (statementResult != null) {
                    return new XmlaServerDataSetHelper(statementResult).process(context, statement);
                } else {
                    OlapResScriptDataSet scriptResult = resultWrapper.getScript();
                    if (scriptResult != null) {
                        return new XmlaServerDataSetScriptHelper(scriptResult).process(context, statement);
                    } else {
                        throw new RuntimeException("internal error: unexpected missing query result");
                    }
                }
            }
        });

        return result;
    }

    /**
     * Same flow as executeMDXStatement but builds a flat rowset. The flattened flag defaults to
     * false, so the null check fires only when a matching property itself holds a null value.
     */
    @Override
    public IXmlaRowSet executeMDXStatementAsRowSet(XmlaQueryContext context, String statement,
            List<XmlaProperty> properties) throws XmlaProxyException {
        Boolean flattened2 = getPropertyValue(properties, XmlaDbpropMsmdFlattened2Property.class, false);
        if (flattened2 == null) {
            throw new RuntimeException("internal error : missing DbpropMsmdFlattened2 default value!");
        }

        IXmlaRowSet result = executeQuery(context, statement, properties, new MdxResultProcessor<IXmlaRowSet>() {
            @Override
            public IXmlaRowSet processResult(OlapResStatementDataSetWrapper resultWrapper)
                    throws XmlaProxyException {
                OlapResStatementDataSet statementResult = resultWrapper.getStatement();
                if (statementResult != null) {
                    return new XmlaServerRowSetHelper(statementResult).process(context, statement, flattened2);
                } else {
                    OlapResScriptDataSet scriptResult = resultWrapper.getScript();
                    if (scriptResult != null) {
                        return new XmlaServerRowSetScriptHelper(scriptResult).process(context, statement, flattened2);
                    } else {
                        throw new RuntimeException("internal error: unexpected missing query result");
                    }
                }
            }
        });

        return result;
    }

    /**
     * Relies on compilation already done on the context. If the compilation info holds a result,
     * that result, possibly an error, is returned without opening a schema. Otherwise the
     * instruction chooses the schema lock mode, the Catalog property is required, and the
     * statement or script runs through the compilation's helper; any other compilation info type
     * throws.
     */
    private <T> T executeQuery(XmlaQueryContext context, String statement,
            List<XmlaProperty> properties, MdxResultProcessor<T> processor)
            throws XmlaProxyException {

        ICompilationInfo compilationInfo = context.getMdxCompilationInfo();
        OlapResStatementDataSetWrapper compilationResult = compilationInfo.getResultX();

        if (compilationResult.hasResult()) {
            return asXmlaDataSet(processor, compilationResult);
        }

        IExecuteStatementInstr statementInstr = compilationInfo.getInstr();
        if (statementInstr == null) {
            throw new RuntimeException("internal error: missing MDX evaluation instruction");
        }
        DorveFenSchemaAccessLockMode schemaAccessLockMode = statementInstr.getSchemaAccessLockMode();
        OlapSchema schema = getExistingCatalog(schemaAccessLockMode, context, properties);

        OlapEngineMdxHelper helper = compilationInfo.getHelper();

        if (compilationInfo instanceof OlapEngineMdxStatementCompilationInfo statementCompilationInfo) {
            OlapResStatementDataSet result = helper.executeMdxStatement(statementCompilationInfo, schema);
            return asXmlaDataSet(processor, new OlapResStatementDataSetWrapper(result));
        } else if (compilationInfo instanceof OlapEngineMdxScriptCompilationInfo scriptCompilationInfo) {
            OlapResScriptDataSet result = helper.executeMdxScript(scriptCompilationInfo.asExecutionInfo(), schema);
            return asXmlaDataSet(processor, new OlapResStatementDataSetWrapper(result));
        } else {
            throw new RuntimeException("internal error: unexpected compilation result [" +
                    compilationInfo.getClass().getName() + "]");
        }
    }

    /**
     * Engine errors travel inside the wrapper; one is rethrown as XmlaServerProxyException before
     * the processor ever sees the result.
     */
    private <T> T asXmlaDataSet(MdxResultProcessor<T> processor,
            OlapResStatementDataSetWrapper result) throws XmlaProxyException {
        ICdException error = result.getException();
        if (error != null) {
            throw new XmlaServerProxyException(error);
        }

        return processor.processResult(result);
    }

    /**
     * Evaluates a single MDX expression, such as a unique name, against the named cube of the
     * request's catalog, with the request properties applied as overrides. MDX scan errors are
     * wrapped in XmlaServerProxyException, while evaluation errors such as OlapEvaluationException
     * pass through so that callers like lookupMember can inspect their error codes.
     */
    private OlapEntity executeMdxValueExpression(XmlaQueryContext context,
            @Nullable List<XmlaProperty> properties, String cubeName, String mdx)
            throws XmlaProxyException {
        List<OlapProperty> olapProperties = createDorveFenProperties(properties);

        OlapSchema catalog = getExistingCatalogReadMode(context, properties);

        OlapEngineRequestContext olapEngineRequestContext = context.getOlapEngineRequestContext();

        OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(olapEngineRequestContext, null,
                olapProperties);

        try {
            return helper.executeMdxValueExpression(catalog, cubeName, mdx, "xmla-?") ;
        } catch (CdMdxException scanError) {
            throw new XmlaServerProxyException(scanError);
        }
    }

    @Override
    public List<IXmlaDMSchemaMiningModels> getDMSchemaMiningModels(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) {
        // Mining models are not exposed; the list is always empty.
        return Collections.emptyList();
    }

    /**
     * A single row holding the server host name, the provider version and all authorized catalog
     * names.
     */
    @Override
    public List<IXmlaDiscoverXmlMetaData> getXmlMetaData(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        List<IXmlaDiscoverXmlMetaData> metaData = new ArrayList<>();

        String serverId = getServerName();

        metaData.add(new XmlaDiscoverXmlMetaDataBean(serverId, PROVIDER_VERSION,
                getAllAuthorizedSchemaName(context)));

        return metaData;
    }

    /**
     * Opening the catalog still requires an existing Catalog property and throws when it is
     * missing, but the row itself carries only the VERSION restriction, which may be null.
     */
    @Override
    public List<IXmlaDiscoverCsdlMetaData> getCsdlMetaData(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException {
        OlapSchema catalog = getExistingCatalogReadMode(context, properties);
        String cubeName = getPropertyValue(properties, "Cube");

        String version = getRestrictionValue(restrictions, "VERSION");
        String perspective = getRestrictionValue(restrictions, "PERSPECTIVE_NAME");

        List<IXmlaDiscoverCsdlMetaData> metaData = new ArrayList<>();

        metaData.add(new XmlaDiscoverCsdlMetaDataBean(version));

        return metaData;
    }

    /**
     * Wraps the engine function repository and copies its functions into a new list; restrictions
     * are not applied.
     */
    @Override
    public List<IXmlaMDSchemaFunction> getDiscoverDBSchemaFunctions(XmlaQueryContext context,
            List<XmlaRestriction> restrictions, List<XmlaProperty> properties) {
        OlapEngineRequestContext olapEngineRequestContext = context.getOlapEngineRequestContext();
        OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();

        OlapFunctionRepository functionRepository = olapEngine.getFunctionRepository();
        return new ArrayList<>(new XmlaFunctionRepository(functionRepository).getAllFunctions());
    }

    /**
     * Null stays null, and a name that does not resolve under the schema permissions is returned
     * unchanged; otherwise the name reported by the resolved cube is returned.
     */
    @Nullable
    private String resolveSetCubeName(XmlaQueryContext context, OlapSchema schema, @Nullable String cubeName) {
        if (cubeName == null) {
            return null;
        }

        OlapNameContext schemaNameContext = context.getNameContext();
        IOlapSchemaPermission schemaPermissions = getSchemaPermissions(context, schema);
        OlapCube cube = schema.lookupCubeByName(schemaPermissions, schemaNameContext, cubeName);
        if (cube == null) {
            return cubeName;
        }
        return cube.getName(schemaNameContext);
    }

    /**
     * Looks the cube up by name through the schema permissions of getSchemaPermissions and returns
     * null when none matches. Member-level helpers call this for each member, repeating the
     * permission lookup every time.
     */
    @Nullable
    public static OlapCube getCube(XmlaQueryContext context, OlapSchema schema, String cubeName) {
        OlapNameContext schemaNameContext = context.getNameContext();
        IOlapSchemaPermission schemaPermissions = getSchemaPermissions(context, schema);
        return schema.lookupCubeByName(schemaPermissions, schemaNameContext, cubeName);
    }

    /**
     * The third argument true is the only difference from getSchemaPermissionsWithoutPerspective,
     * which passes false for the same schema and request.
     */
    private static IOlapSchemaPermission getSchemaPermissions(XmlaQueryContext context, OlapSchema schema) {
        OlapEngineRequestContext olapEngineRequestContext = context.getOlapEngineRequestContext();
        OlapRolePermissions permissions = olapEngineRequestContext.getCurrentPermissions();
        IOlapSchemasPermission schemasPermissions = permissions.getSchemasPermissions();
        IOlapSchemaPermission schemaPermissions = schemasPermissions
                .getSchemaPermissions(olapEngineRequestContext, schema, true);
        return schemaPermissions;
    }

    private IOlapCubePermission getCubePermissions(XmlaQueryContext context, OlapSchema schema,
            OlapCube cube) {
        IOlapSchemaPermission schemaPermissions = getSchemaPermissions(context, schema);
        return schemaPermissions.getCubePermissions(cube);
    }

    /**
     * The cube may be null, as getMDSchemaSet passes when no CUBE_NAME is given.
     */
    public static IOlapDimensionsPermission getDimensionsPermissions(XmlaQueryContext context,
            OlapSchema schema, @Nullable OlapCube cube) {
        IOlapSchemaPermission schemaPermissions = getSchemaPermissions(context, schema);
        return schemaPermissions.getDimensionsPermissions(cube);
    }

    private IOlapDimensionPermission getDimensionPermissions(XmlaQueryContext context,
            OlapSchema schema, OlapCube cube, OlapDimension dimension) {
        IOlapDimensionsPermission dimensionsPermissions = getDimensionsPermissions(context, schema, cube);
        return dimensionsPermissions.getDimensionPermissions(dimension);
    }

    /**
     * Goes schema, then dimensions, then the hierarchy's own dimension, then the hierarchy itself.
     */
    private IOlapHierarchyPermission getHierarchyPermissions(XmlaQueryContext context,
            OlapSchema schema, OlapCube cube, OlapHierarchy hierarchy) {
        IOlapDimensionPermission dimensionPermissions = getDimensionPermissions(context,
                schema, cube, hierarchy.getDimension());
        return dimensionPermissions.getHierarchyPermission(hierarchy);
    }

    /**
     * Used where the full permitted lists matter: set authorization in getMDSchemaSet and
     * hierarchy ordinals in addHierarchy.
     */
    private IOlapSchemaPermission getSchemaPermissionsWithoutPerspective(XmlaQueryContext context,
            OlapSchema schema) {
        OlapEngineRequestContext olapEngineRequestContext = context.getOlapEngineRequestContext();

        OlapRolePermissions permissions = olapEngineRequestContext.getCurrentPermissions();

        IOlapSchemasPermission schemasPermissions = permissions.getSchemasPermissions();

        IOlapSchemaPermission schemaPermissions =
                schemasPermissions.getSchemaPermissions(olapEngineRequestContext,
                        schema, false);

        return schemaPermissions;
    }

    private IOlapDimensionsPermission getDimensionPermissionsWithoutPerspective(XmlaQueryContext context,
            OlapSchema schema, OlapCube cube) {
        IOlapSchemaPermission schemaPermissions = getSchemaPermissionsWithoutPerspective(context, schema);
        return schemaPermissions.getDimensionsPermissions(cube);
    }

    /**
     * The filter may be null; callers pass it to OlapMemberFilterHelper.isAccepting or straight to
     * the engine.
     */
    @Nullable
    private OlapMemberFilter getSchemaPermissionsMemberFilter(XmlaQueryContext context,
            OlapSchema schema, OlapCube cube) {
        return getDimensionsPermissions(context, schema, cube).getMemberFilter();
    }

    /**
     * Null when the dimensions permission has no invisible filter; getMDSchemaMeasure then adds no
     * invisible stored measures.
     */
    @Nullable
    private OlapMemberFilter getSchemaPermissionsInvisibleMemberFilter(XmlaQueryContext context,
            OlapSchema schema, OlapCube cube) {
        return getDimensionsPermissions(context, schema, cube).getInvisibleMemberFilter();
    }

    private List<OlapDimension> getCubeDimensions(OlapCube cube,
            IOlapDimensionsPermission dimensionsPermission) {
        return cube.getOwnDimensions(dimensionsPermission);
    }

    /**
     * Static entry point that asks the engine for the schema with the given lock mode; returns
     * null when the engine gives no authorized schema for the name.
     */
    @Nullable
    public static OlapSchema getSchema(XmlaQueryContext context, DorveFenSchemaAccessLockMode mode,
            String schemaName) {
        OlapEngineRequestContext olapEngineRequestContext = context.getOlapEngineRequestContext();
        OlapEngineComponent olapEngine = olapEngineRequestContext.getOlapEngineComponent();

        return olapEngine.getAuthorizedSchema(olapEngineRequestContext,
                mode,
                schemaName);
    }

    /**
     * Shared cube iteration. With CUBE_NAME only the matching cube is visited, and nothing at all
     * when the name is unknown or not permitted; without it every cube the schema permission
     * returns is visited in list order. An exception from the action stops the iteration.
     */
    private void forEachCube(XmlaQueryContext context, List<XmlaRestriction> restrictions,
            OlapSchema catalog, ForEachCube action) throws XmlaProxyException {
        String cubeName = getRestrictionValue(restrictions, "CUBE_NAME");
        if (cubeName != null) {
            OlapCube cube = getCube(context, catalog, cubeName);
            if (cube != null) {
                action.apply(catalog, cube);
            }
        } else {
            IOlapSchemaPermission permissions = getSchemaPermissions(context, catalog);
            List<OlapCube> cubes = catalog.getCubes(permissions);
            for (int i = 0; i < cubes.size(); i++) {
                OlapCube cube = cubes.get(i);
                action.apply(catalog, cube);
            }
        }
    }

    /**
     * Combines the session's calculated members with the cube's through the session context and
     * returns only those reported visible, with no member filter applied.
     */
    private List<OlapMember> getCalcMembers(XmlaQueryContext context, OlapCube cube) {
        OlapSchema schema = cube.getSchema();

        OlapEngineSessionContext session = context.getOlapEngineRequestContext().getSessionContext();
        IOlapCalculatedMembers sessionCalcMembers =
                session.getCalcMemberManagerForLookup(schema, cube.getCalcMemberManager());

        //ignore not visible...
        return sessionCalcMembers.getVisibleCalculatedMembers(null);
    }

    /**
     * Lets executeQuery stay independent of the output shape, dataset or rowset.
     */
    private interface MdxResultProcessor<T> {
        T processResult(OlapResStatementDataSetWrapper resultWrapper) throws XmlaProxyException;
    }

    /**
     * Callback receiving each cube chosen by forEachCube, together with the catalog it belongs to.
     */
    interface ForEachCube {
        void apply(OlapSchema catalog, OlapCube cube) throws XmlaProxyException;
    }

    /**
     * Per-cube state for member properties. User-defined properties are evaluated only while every
     * member seen belongs to one level: the first member fixes uLevel, and a member from another
     * level, or a level with no such properties, switches evaluation off. Example: levels City,
     * City, State fill properties for both cities, then State switches off and
     * assertEvaluatedProperties clears all three rows.
     */
    static class MemberPropertyHelper {
        final OlapMemberPropertyEvalContext pEvalContext;

        // @note: assert the "user defined properties" are present (for a single
        // level...)
        boolean requireProperties = true;
        /**
         * Level whose properties are being evaluated; null before the first member and after
         * evaluation has been switched off.
         */
        OlapLevel uLevel;

        MemberPropertyHelper(Locale locale, OlapNameContext nameContext,
                IOlapDimensionsPermission perms, String cubeName) {
            this.pEvalContext = new OlapMemberPropertyEvalContext(locale, nameContext,
                    perms, cubeName);
        }

        /**
         * True only while a single level has been seen and that level has user-defined properties.
         */
        boolean requirePropertyEval() {
            return uLevel != null;
        }

        /**
         * Clears the properties of all given rows when evaluation was switched off, so the rows
         * never mix members with and without properties.
         */
        void assertEvaluatedProperties(List<IXmlaMDSchemaMember> members) {
            if (!requirePropertyEval()) {
                for (IXmlaMDSchemaMember member : members) {
                    member.clearProperties();
                }
            }
        }

        /**
         * Returns the property definitions and values for one member, in the level's property
         * order, or null once evaluation is off.
         */
        @Nullable
        XmlaMDSchemaMemberProperties evalProperties(@Nullable OlapMemberFilter memberFilter, OlapMember member) {
            if (!requireProperties) {
                return null;
            }

            if (uLevel != null && !uLevel.equals(member.getLevel())) {
                //one level only
                requireProperties = false;
                uLevel = null;
                return null;
            }

            if (uLevel == null) {
                uLevel = member.getLevel();
            }

            // Properties are those visible through the member filter; an empty collection switches
            // evaluation off for the rest of the cube.
            Collection<OlapUserDefinedMemberProperty> properties = uLevel.getMemberProperties(memberFilter);
            if (properties.isEmpty()) {
                // optimization: no user-defined properties.
                requireProperties = false;
                uLevel = null;
                return null;
            }

            List<XmlaMDSchemaMemberProperty> definitions = new ArrayList<>();
            List<XmlaMDSchemaMemberPropertyValue> values = new ArrayList<>();

            for (OlapUserDefinedMemberProperty property : properties) {
                OlapScalarEntity value = property.eval(pEvalContext, member);
                XmlaPropertyValue pValue = new XmlaPropertyValue(value);

                String name = property.getName();
                CdXmlaSchemaType xmlaType = property.getXmlaType();

                definitions.add(new XmlaMDSchemaMemberProperty(name, xmlaType));
                values.add(pValue.asMDSchemaMemberPropertyValue());
            }

            return new XmlaMDSchemaMemberProperties(definitions, values);
        }
    }

    private static String coalesceNull(@Nullable String value, String coalesce) {
        return value != null ? value : coalesce;
    }

    /**
     * Runs the full catalog discovery with empty restrictions and properties and returns the first
     * name, or null when no schema is authorized.
     */
    @Nullable
    public String getFirstAuthorizedSchemaName(XmlaQueryContext context) {
        List<IXmlaDBSchemaCatalogs> catalogs = getDiscoverDBSchemaCatalogs(context, Collections.emptyList(),
                Collections.emptyList());
        List<String> names = catalogs.stream().map(IXmlaDBSchemaCatalogs::getCatalogName).toList();
        return !names.isEmpty() ? names.getFirst() : null;
    }

    /**
     * All authorized catalog names in discovery order, returned as the unmodifiable list produced
     * by Stream.toList.
     */
    public List<String> getAllAuthorizedSchemaName(XmlaQueryContext context) {
        List<IXmlaDBSchemaCatalogs> catalogs = getDiscoverDBSchemaCatalogs(context, Collections.emptyList(),
                Collections.emptyList());
        List<String> names = catalogs.stream().map(IXmlaDBSchemaCatalogs::getCatalogName).toList();
        return names;
    }

    /**
     * Adjusts display folders for one caller only; for any other caller, and for null, the folder
     * is returned unchanged. For that caller the value is cut at the first ';', backslashes become
     * '/', and a single leading slash with no other slash is removed. Example: \Sales;\Old becomes
     * Sales, while \Sales\Q1 becomes /Sales/Q1.
     */
    @Nullable
    public String fixDisplayFolder(XmlaQueryContext context, @Nullable String folder) {
        if (folder == null) {
            return folder;
        }

        CdXmlaCaller caller = context.getXmlaCaller();

        //@note: only Tableau gets the first folder with '/' separators and no single leading slash
        if (!CdXmlaCaller.Tableau.equals(caller)) {
            return folder;
        }

        String[] parts = folder.split(";");

        // String.split drops trailing empty strings, so a folder made only of ';' gives no parts
        // and is returned unchanged.
        if (parts.length > 0) {
            String part0 = parts[0];

            String replaced = part0.replace("\\", "/");

            if (replaced.startsWith("/") && replaced.lastIndexOf("/") == 0) {
                return replaced.substring(1);
            }

            return replaced;
        }

        return folder;
    }
}
