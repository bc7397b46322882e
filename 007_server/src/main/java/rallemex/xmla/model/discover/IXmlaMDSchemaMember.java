package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDefs;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaMemberProperties;
import rallemex.xmla.model.types.XmlaMemberType;
import rallemex.xmla.model.types.XmlaTreeOp;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the MDSCHEMA_MEMBERS schema rowset.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_MEMBERS", guid = "C8B522DE-5CF3-11CE-ADE5-00AA0044773D",
                     restrictionOrder = {"CATALOG_NAME", "CUBE_NAME", "DIMENSION_UNIQUE_NAME", "HIERARCHY_UNIQUE_NAME", "LEVEL_UNIQUE_NAME", "LEVEL_NUMBER", "MEMBER_NAME", "MEMBER_UNIQUE_NAME", "MEMBER_TYPE", "MEMBER_CAPTION", "TREE_OP"})
public interface IXmlaMDSchemaMember extends IXmlaDiscover {
    // restrictionOrder names the ten RESTRICTABLE columns plus TREE_OP, in pos order.
    // CHILDREN_CARDINALITY, PARENT_LEVEL, PARENT_UNIQUE_NAME and MEMBER_KEY are not restrictable.
    @XmlaAnDef(name = "CATALOG_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCatalogName();

    @XmlaAnDef(name = "CUBE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getCubeName();

    @XmlaAnDef(name = "DIMENSION_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getDimensionUniqueName();

    @XmlaAnDef(name = "HIERARCHY_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getHierarchyUniqueName();

    @XmlaAnDef(name = "LEVEL_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 4, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getLevelUniqueName();

    // LEVEL_NUMBER is restrictable but held in a primitive int, so the row itself cannot express a
    // missing level number.
    @XmlaAnDef(name = "LEVEL_NUMBER", type = CdXmlaSchemaType.DBTYPE_UI4, pos = 5, restriction = XmlaAnRestriction.RESTRICTABLE)
    int getLevelNumber();

    @XmlaAnDef(name = "MEMBER_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 6, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getMemberName();

    @XmlaAnDef(name = "MEMBER_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 7, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getMemberUniqueName();

    // MEMBER_TYPE is restrictable and is an I4 column exposed as the XmlaMemberType enum; it may
    // be null.
    @XmlaAnDef(name = "MEMBER_TYPE", type = CdXmlaSchemaType.DBTYPE_I4, pos = 8, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    XmlaMemberType getMemberType();

    @XmlaAnDef(name = "MEMBER_CAPTION", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 9, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getMemberCaption();

    // CHILDREN_CARDINALITY and PARENT_LEVEL are UI4 columns held in primitive ints and are never
    // null.
    @XmlaAnDef(name = "CHILDREN_CARDINALITY", type = CdXmlaSchemaType.DBTYPE_UI4, pos = 10)
    int getChildrenCardinality();

    @XmlaAnDef(name = "PARENT_LEVEL", type = CdXmlaSchemaType.DBTYPE_UI4, pos = 11)
    int getParentLevel();

    @XmlaAnDef(name = "PARENT_UNIQUE_NAME", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 12)
    @Nullable
    String getParentUniqueName();

    @XmlaAnDef(name = "MEMBER_KEY", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 13)
    @Nullable
    String getMemberKey();

    // TREE_OP is marked RESTRICTION_ONLY rather than RESTRICTABLE. It still takes pos 14 and the
    // last place in restrictionOrder.
    @XmlaAnDef(name = "TREE_OP", type = CdXmlaSchemaType.DBTYPE_I4, pos = 14, restriction = XmlaAnRestriction.RESTRICTION_ONLY)
    @Nullable
    XmlaTreeOp getTreeOp();

    /**
     * The user-defined member properties, one column each; null when not evaluated.
     */
    @XmlaAnDefs
    @Nullable
    XmlaMDSchemaMemberProperties getProperties();

    void clearProperties();
}
